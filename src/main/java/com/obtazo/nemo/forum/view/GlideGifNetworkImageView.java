/*
 * An ImageView that loads a picture or a looping GIF from a URI through Glide, and sets its height
 * so the view keeps the given width-to-height ratio at its own measured width. Each constructor
 * registers a one-time pre-draw listener that records the measured width and completes a future.
 * Height changes asked for before that first pre-draw wait on the future; later ones are applied
 * at once. A tap toggles a loaded GIF between running and stopped and reports each change to an
 * optional listener. clear() runs on detach and when a GIF request comes with a different URI; it
 * drops the listener, the drawable and the Glide target.
 */
package com.obtazo.nemo.forum.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.bumptech.glide.GifRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.obtazo.future.Completer;
import com.obtazo.future.Consumer;
import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;

public class GlideGifNetworkImageView extends ImageView implements View.OnClickListener {
    /**
     * Last URI requested; prepareGifImageView compares against it to skip a repeated GIF load.
     */
    protected Uri uri;
    private GlideGifNetworkListener listener;
    /**
     * Completed with the measured width at the first pre-draw; updateHeight sets it to null once
     * the height can be applied directly.
     */
    private IFuture<Integer> viewHeightFuture;
    /**
     * Zero until the first pre-draw, and zero also makes setHeightLayoutParam fall back to
     * WRAP_CONTENT.
     */
    private int finalWidth;
    private boolean preDrawDone;
    private GifDrawable gifDrawable;
    /**
     * Non-null only while a GIF request is set up, so it also marks that the current URI is
     * already loading or loaded as a GIF.
     */
    private Target<?> glideDrawableImageViewTarget;

    public GlideGifNetworkImageView(Context context) {
        super(context);
        this.setOnClickListener(this);
        prepareImageViewSize();
    }

    public GlideGifNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOnClickListener(this);
        prepareImageViewSize();
    }

    public GlideGifNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setOnClickListener(this);
        prepareImageViewSize();
    }

    private void prepareImageViewSize() {
        final Completer<Integer> viewHeightCompleter = Futures.createCompleter();
        viewHeightFuture = viewHeightCompleter.getFuture();

        final ViewTreeObserver vto = getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                // Removing the listener makes it run only once per view; returning true lets that
                // draw go ahead.
                getViewTreeObserver().removeOnPreDrawListener(this);
                finalWidth = getMeasuredWidth();
                if (!viewHeightCompleter.isComplete()) {
                    viewHeightCompleter.complete(finalWidth);
                }
                preDrawDone = true;
                return true;
            }
        });
    }

    /**
     * Keeps whatever listener is already set; clear() sets it to null when a different URI
     * replaces the old one.
     */
    public void setGifImageUrl(Uri uri, int width, int height) {
        if (prepareGifImageView(uri, width, height)) {
            return;
        }

        this.uri = uri;
        requestGif();
    }

    /**
     * On a repeated URI this returns early, so the new listener is ignored and the old one stays.
     */
    public void setGifImageUrl(Uri uri, int width, int height, GlideGifNetworkListener listener) {
        if (prepareGifImageView(uri, width, height)) {
            return;
        }
        this.listener = listener;
        this.uri = uri;
        requestGif();
    }

    /**
     * Does not call clear(); nulling the target makes a later GIF request for this same URI load
     * again instead of being skipped.
     */
    public void setPictureUrl(Uri uri, int width, int height) {
        updateHeight(width, height);
        this.uri = uri;
        glideDrawableImageViewTarget = null;
        requestPicture();
    }

    /**
     * Returns true only when the same URI already has a GIF target, telling the caller to skip the
     * load.
     */
    private boolean prepareGifImageView(Uri uri, int width, int height) {
        if (this.uri != null) {
            if (uri.equals(this.uri) && glideDrawableImageViewTarget != null) {
                return true;
            } else {
                clear();
            }
        }
        updateHeight(width, height);
        return false;
    }

    private void requestPicture() {
        Glide
            .with(getContext().getApplicationContext())
            .load(uri)
            .asBitmap()
            .into(this);
    }

    protected void requestGif() {
        GifRequestBuilder<Uri> gifRequestBuilder = Glide
            .with(getContext().getApplicationContext())
            .load(uri)
            .asGif()
            .listener(new RequestListener<Uri, GifDrawable>() {
                @Override
                public boolean onException(
                    final Exception e,
                    final Uri model,
                    final Target<GifDrawable> target,
                    final boolean isFirstResource) {
                    return false;
                }

                // Storing the drawable is what lets toggle, restart and stop act on it; a true
                // result tells Glide the drawable was handled and not to set it on the view.
                @Override
                public boolean onResourceReady(
                    final GifDrawable resource,
                    final Uri model,
                    final Target<GifDrawable> target,
                    final boolean isFromMemoryCache,
                    final boolean isFirstResource) {
                    gifDrawable = resource;
                    return listener != null && listener.onGifResourceReady(resource, model, target, isFromMemoryCache, isFirstResource);
                }
            });

        // LOOP_FOREVER makes the GIF repeat until stopGif is called.
        glideDrawableImageViewTarget = new GlideDrawableImageViewTarget(GlideGifNetworkImageView.this, GifDrawable.LOOP_FOREVER);
        gifRequestBuilder.into((Target) glideDrawableImageViewTarget);
    }

    private void updateHeight(final int width, final int height) {
        // After the first pre-draw the width is known, so the height is set now and the future is
        // no longer needed.
        if (preDrawDone) {
            setHeightLayoutParam(width, height);
            if(viewHeightFuture != null) {
                viewHeightFuture.skipAll();
                viewHeightFuture = null;
            }
        } else {
            // Before the first pre-draw the height is deferred until the future completes with the
            // measured width.
            viewHeightFuture.consume(new Consumer<Integer>() {
                @Override
                public void run(Integer o) {
                    setHeightLayoutParam(width, height);
                }
            });
        }
    }

    private void setHeightLayoutParam(int width, int height) {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // Zero checks avoid a division by zero; for example, finalWidth 1080, width 400, height
        // 300 gives 1080 * 300 / 400 = 810, with integer division rounding down.
        if (width == 0 || finalWidth == 0) {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            layoutParams.height = finalWidth * height / width;
        }
        setLayoutParams(layoutParams);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Runs before super so the Glide target and listener are released while the view is
        // detaching.
        clear();
        super.onDetachedFromWindow();
    }

    @Override
    public void onClick(View v) {
        toggleGifAction();
    }

    /**
     *
     * @return RUNNING if the gif was restarted, STOP if it was stopped, null if no gif is loaded
     */
    public GifDrawableStatus toggleGifAction() {
        if (gifDrawable == null) {
            return null;
        } else if (gifDrawable.isRunning()) { // gif animating
            stopGif();
            return GifDrawableStatus.STOP;
        } else { // gif stop
            restartGif();
            return GifDrawableStatus.RUNNING;
        }
    }

    public void restartGif() {
        // Without a loaded drawable nothing happens and the listener is not told.
        if (gifDrawable != null) {
            gifDrawable.start();
            if (listener != null) {
                listener.onGifStart(gifDrawable);
            }
        }
    }

    public void stopGif() {
        if (gifDrawable != null) {
            gifDrawable.stop();
            if (listener != null) {
                listener.onGifStop(gifDrawable);
            }
        }
    }

    public void clear() {
        // The future is not set to null here, so a height update made before the first pre-draw
        // can still wait on it.
        if(viewHeightFuture != null) {
            viewHeightFuture.skipAll();
        }

        // uri is kept, but because the target is now null, a later GIF request for the same URI
        // loads again.
        Glide.clear(this);
        glideDrawableImageViewTarget = null;
        listener = null;
        gifDrawable = null;
    }

    public void revertHeight() {
        // Changes the existing layout params without calling setLayoutParams, unlike
        // setHeightLayoutParam.
        getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public enum GifDrawableStatus {
        RUNNING, STOP
    }

    public interface GlideGifNetworkListener {
        /**
         * The boolean result is passed back to Glide as the request listener's result.
         */
        boolean onGifResourceReady(GifDrawable resource, Uri model, Target<GifDrawable> target, boolean isFromCache, boolean isFirstResource);

        void onGifStop(GifDrawable resource);

        void onGifStart(GifDrawable resource);
    }
}
