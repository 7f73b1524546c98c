/*
 * Plays a SharableVideo with playback controls and lets the user confirm or cancel it. fromChat
 * and fromMain build the launching intent, and fromMain adds the FROM_MAIN flag that changes what
 * OK does. The activity closes at once if the intent carries no video. Results reach the caller
 * through setResult, either directly or after the chat picker reports back.
 */
package com.obtazo.nemo.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.obtazo.nemo.BaseActivity;
import com.obtazo.nemo.R;
import com.obtazo.nemo.share.SelectSharingChatGroupActivity;
import com.obtazo.nemo.share.SharableVideo;

public class VideoPreviewActivity extends BaseActivity {

    private VideoView videoView;

    public static Intent fromChat(Context context, SharableVideo video) {
        // The video's own intent is reused and retargeted at this activity, so its extras carry
        // the video in.
        Intent intent = video.createIntent();
        intent.setClass(context, VideoPreviewActivity.class);
        return intent;
    }

    /**
     * From the home camera no chat is chosen yet: OK goes on to picking the chats to send to.
     */
    public static Intent fromMain(Context context, SharableVideo video) {
        Intent intent = fromChat(context, video);
        intent.putExtra(FROM_MAIN, true);
        return intent;
    }

    /**
     * When the extra is absent, getBooleanExtra returns false, which selects the chat behaviour.
     */
    private static final String FROM_MAIN = "FROM_MAIN";

    @Override
    protected void onLoggedInActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is ignored. When the chat picker returns RESULT_OK, this preview passes
        // OK to its own caller and closes. Any other result keeps the preview open and seeks
        // playback to 1 ms.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        } else {
            videoView.seekTo(1);
        }
    }

    @Override
    protected void onLoggedInCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_video_preview);
        FrameLayout videoViewContainer = (FrameLayout) findViewById(R.id.videoViewContainer);
        // Assigned before the existence check, so onLoggedInActivityResult always finds a view
        // here.
        videoView = new VideoView(this);

        if (!SharableVideo.exists(getIntent())) {
            // Closes without calling setResult, so the caller receives Android's default
            // RESULT_CANCELED.
            finish();
        } else {

            SharableVideo sharableVideo = SharableVideo.fromIntent(getIntent());
            MediaController mediaController = new MediaController(this);
            // Attaches the playback controls to the video view they operate.
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);
            videoView.setVideoURI(sharableVideo.getData());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            videoViewContainer.addView(videoView, params);
            videoView.start();

            findViewById(R.id.cancelBtn).setOnClickListener(v -> {
                setResult(RESULT_CANCELED);
                finish();
            });

            findViewById(R.id.okBtn).setOnClickListener(v -> {
                // From the home camera OK opens the chat picker, whose result closes or keeps this
                // preview. Otherwise OK returns the video's intent, so the caller receives the video.
                if (getIntent().getBooleanExtra(FROM_MAIN, false)) {
                    Intent shareIntent = sharableVideo.createIntent();
                    shareIntent.setClass(this, SelectSharingChatGroupActivity.class);
                    startActivityForResult(shareIntent, 0);
                } else {
                    setResult(RESULT_OK, sharableVideo.createIntent());
                    finish();
                }
            });
        }
    }
}
