/*
 * Plays a sequence of bitmaps as an animation on the main thread. loadNextFrame asks the request
 * generator for a frame and loads it into a DelayTarget; when the bitmap arrives, the target posts
 * itself to the main-looper handler for its due time. onFrameReady then makes it current, notifies
 * the callback, releases the previous frame and requests the next one. isLoadPending keeps at most
 * one load in flight, start begins playback and clear releases the shown bitmap.
 */
package com.obtazo.nemo.sticker;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.UUID;

public class MultiPngLoader {

    public interface FrameCallback {
        void onFrameReady();
    }

    private final FrameCallback callback;
    private final Handler handler;
    private final MultiPngRequestGenerator<?> requestGenerator;

    /**
     * isRunning gates new loads; isCleared makes late-arriving frames get released instead of
     * shown.
     */
    private boolean isRunning = false;
    private boolean isLoadPending = false;
    private boolean isCleared;
    /**
     * Index of the frame being loaded, which after the first frame is one ahead of the frame on
     * screen.
     */
    private int currentIndex;
    private DelayTarget current;

    public MultiPngLoader(MultiPngRequestGenerator<?> requestGenerator, FrameCallback cb) {
        callback = cb;
        handler = new Handler(Looper.getMainLooper(), new FrameLoaderCallback());
        this.requestGenerator = requestGenerator;
    }

    public void start() {
        if (isRunning) {
            return;
        }

        isRunning = true;
        isCleared = false;
        loadNextFrame();
    }

    public Bitmap getCurrentFrame() {
        return current != null ? current.getResource() : null;
    }

    private void loadNextFrame() {
        if (!isRunning || isLoadPending) {
            return;
        }

        isLoadPending = true;

        final DelayTarget next;
        // With no frame shown, as on first start or after clear, the frame at currentIndex loads
        // with no delay and the index does not advance.
        if (current == null) {
            next = new DelayTarget(handler, SystemClock.uptimeMillis());
            requestGenerator
                    .generate(currentIndex)
                    .signature(new FrameSignature())
                    .into(next);

        } else {
            // The next frame is due when the shown frame's duration ends: with durations [100,
            // 200] and frame 0 shown, frame 1 is due in 100 ms, and on the following load the
            // index wraps to (1 + 1) % 2 = 0.
            next = new DelayTarget(handler, SystemClock.uptimeMillis() + requestGenerator.getFrameDuration(currentIndex));
            currentIndex = (currentIndex + 1) % requestGenerator.getFrameSize();
            requestGenerator
                    .generate(currentIndex)
                    .signature(new FrameSignature())
                    .into(next);

        }
    }

    /**
     * Only blocks further loads; a load already in flight still arrives and becomes the current
     * frame.
     */
    public void stop() {
        isRunning = false;
    }

    public void clear() {
        stop();
        if (current != null) {
            Glide.clear(current);
            current = null;
        }
        isCleared = true;
    }


    private class FrameLoaderCallback implements Handler.Callback {
        public static final int MSG_DELAY = 1;
        public static final int MSG_CLEAR = 2;

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_DELAY) {
                MultiPngLoader.DelayTarget target = (MultiPngLoader.DelayTarget) msg.obj;
                onFrameReady(target);
                return true;
            } else if (msg.what == MSG_CLEAR) {
                DelayTarget target = (DelayTarget) msg.obj;
                Glide.clear(target);
            }
            return false;
        }
    }

    private void onFrameReady(DelayTarget delayTarget) {
        if (isCleared) {
            handler.obtainMessage(FrameLoaderCallback.MSG_CLEAR, delayTarget).sendToTarget();
            // Resetting the flag lets a later start load again.
            isLoadPending = false;
        } else {
            DelayTarget previous = current;
            current = delayTarget;
            callback.onFrameReady();
            if (previous != null) {
                // The old frame is released through a later message, after the callback has
                // switched to the new one.
                handler.obtainMessage(FrameLoaderCallback.MSG_CLEAR, previous).sendToTarget();
            }
            isLoadPending = false;
            loadNextFrame();
        }
    }

    static class DelayTarget extends SimpleTarget<Bitmap> {
        private final Handler handler;
        private final long targetTime;
        private Bitmap resource;

        public DelayTarget(Handler handler, long targetTime) {
            this.handler = handler;
            this.targetTime = targetTime;
        }

        public Bitmap getResource() {
            return resource;
        }

        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            // The bitmap is kept now but shown only when the message fires at targetTime, which
            // uses the SystemClock.uptimeMillis base that sendMessageAtTime expects.
            this.resource = resource;
            Message msg = handler.obtainMessage(FrameLoaderCallback.MSG_DELAY, this);
            handler.sendMessageAtTime(msg, targetTime);
        }
    }

    // Unique signature per request, so a frame is never served from a cached result.
    static class FrameSignature implements Key {
        private final UUID uuid;

        public FrameSignature() {
            this(UUID.randomUUID());
        }

        FrameSignature(UUID uuid) {
            this.uuid = uuid;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof FrameSignature) {
                FrameSignature other = (FrameSignature) o;
                return other.uuid.equals(uuid);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return uuid.hashCode();
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) throws UnsupportedEncodingException {
            throw new UnsupportedOperationException("Not implemented");
        }
    }


    /**
     * While a load is in flight, this is usually one past the index of the frame returned by
     * getCurrentFrame.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Counts the duration list, not the file list.
     */
    public int getFrameCount() {
        return requestGenerator.getFrameSize();
    }
}
