package com.obtazo.nemo.chat.widget;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.obtazo.nemo.BaseFragmentActivity;
import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.ChattingRequestCode;
import com.obtazo.nemo.message.model.YoutubeMessage;
import com.obtazo.nemo.util.Profiler;

import org.apache.commons.lang3.StringUtils;

/**
 * Embeds a YouTube player fragment in the chat panel. The constructor adds the fragment at once.
 * Each onOpen initializes it, and the listener keeps the resulting player, loads the current
 * videoId and records fullscreen changes. Close releases the player. reload and turnOffFullScreen
 * work only while a player is held.
 */
public class YoutubeWidget extends ChattingWidget {

    public String getVideoId() {
        return videoId;
    }

    private YouTubePlayer player;
    private String videoId;
    private boolean isPressedFullScreen = false;

    public boolean isPressedFullScreen() {
        return isPressedFullScreen;
    }

    public void setPressedFullScreen(boolean isPressedFullScreen) {
        this.isPressedFullScreen = isPressedFullScreen;
    }

    private final YouTubePlayer.OnInitializedListener onInitializedListener = new YouTubePlayer.OnInitializedListener() {

        @Override
        public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {

            if (result.isUserRecoverableError()) {
                // Recoverable errors show the library's dialog, with the UPDATE_YOUTUBE ordinal as
                // the request code for the hosting Activity's result.
                result.getErrorDialog((Activity) getContext(), ChattingRequestCode.UPDATE_YOUTUBE.ordinal()).show();
            } else {
                String errorMessageFormat = getContext().getString(R.string.error_youtube_not_recoverable);
                String errorMessage = String.format(errorMessageFormat, result.toString());
                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onInitializationSuccess(YouTubePlayer.Provider provider, final YouTubePlayer youtubePlayer, boolean wasRestored) {
            player = youtubePlayer;
            youtubePlayer.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {

                @Override
                public void onFullscreen(boolean _isFullscreen) {

                    setPressedFullScreen(_isFullscreen);
                }
            });
            // A restored player keeps its video, so a video is loaded only on a fresh start.
            if (!wasRestored) {
                youtubePlayer.loadVideo(getVideoId());
            }
        }

    };

    /**
     * This only works when the context is a BaseFragmentActivity, otherwise the cast throws.
     */
    private FragmentManager getFragmentManager() {
        return ((BaseFragmentActivity) getContext()).getSupportFragmentManager();
    }

    private final YouTubePlayerSupportFragment youtubeFragment;

    public YoutubeWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        Profiler.start("YoutubeWidget");
        LayoutInflater.from(context).inflate(R.layout.view_youtube_widget, this);
        Profiler.step("YoutubeWidget", "inflate");
        FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
        youtubeFragment = new YouTubePlayerSupportFragment();
        Profiler.step("YoutubeWidget", "new YouTubePlayerSupportFragment");
        // The fragment goes into the inflated container. commit() schedules it, so it is not
        // attached immediately.
        transaction.add(R.id.youtubePlayerFragment, youtubeFragment);
        transaction.commit();
        Profiler.stop("YoutubeWidget");
    }

    public boolean isPlaying(YoutubeMessage message) {
        // StringUtils.equals treats two nulls as equal, so a message with no id matches when no
        // video is set.
        return StringUtils.equals(message.getVideoId(), getVideoId());
    }

    @Override
    protected void onClose() {
        if (player != null) {
            // Releasing the player frees it, and the next onOpen creates a new one through
            // initialize.
            player.release();
            player = null;
        }
    }

    @Override
    protected void onOpen(boolean currentRoomIsSecretMode) {
        super.onOpen(currentRoomIsSecretMode);
        this.setVisibility(View.VISIBLE);
        // Every open starts a fresh initialization, and on success the listener stores the player
        // and loads the video.
        youtubeFragment.initialize("YOUR_YOUTUBE_API_KEY", onInitializedListener);
    }

    public void reload() {
        if (player != null) {
            // This uses whatever videoId was set last, so setVideoId followed by reload switches
            // the video.
            player.loadVideo(getVideoId());
        }
    }

    public void setOnClippedButtonClickListener(final View.OnClickListener onClippedButtonClickListener) {
        View view = findViewById(R.id.youtubeClippedButton);
        view.setOnTouchListener(new OnTouchListener() {

            // A tap, or a vertical fling faster than 500 px/s either way, fires the click listener
            // with a null View.
            private final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    float speedY = 500;
                    if (velocityY < -speedY || velocityY > speedY) {
                        onClippedButtonClickListener.onClick(null);
                    }
                    return false;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    onClippedButtonClickListener.onClick(null);
                    return true;
                }

            });

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // Returning false lets the touch pass on to other handlers after the detector has
                // seen it.
                return false;
            }
        });

    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public void turnOffFullScreen() {
        if (player != null) {
            // Does nothing when no player is held, for example before initialization or after
            // onClose.
            player.setFullscreen(false);
        }

    }
}
