/*
 * Plays the local file of a video message full screen. createIntent resolves the message's asset
 * to an absolute path and passes it as the VIDEO_FILE extra. onLoggedInCreate reads that path
 * back, builds a black frame with the video centred, attaches playback controls and starts
 * playing. The activity closes itself when playback ends and pauses the video whenever it is
 * paused.
 */
package com.obtazo.nemo.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.obtazo.nemo.BaseActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.message.model.VideoMessage;

import java.io.File;

/**
 * Plays the downloaded file of a chat video message full screen, with the media controls.
 */
public class VideoViewerActivity extends BaseActivity {

  /**
   * Extra key shared by createIntent and onLoggedInCreate; its value is an absolute file path.
   */
  private static final String VIDEO_FILE = "VIDEO_FILE";

  private VideoView videoView;

  public static Intent createIntent(Context context, VideoMessage message) {
    File file = message.getAssetLocalKeyPath().toFile(NemoManagers.nemoFileService);
    return new Intent(context, VideoViewerActivity.class).putExtra(VIDEO_FILE, file.getAbsolutePath());
  }

  @Override
  protected ActionBarStyle getActionBarStyle() {
    return ActionBarStyle.NO;
  }

  @Override
  protected void onLoggedInCreate(Bundle savedInstanceState) {
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.BLACK);
    videoView = new VideoView(this);
    root.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    setContentView(root);
    if (getSupportActionBar() != null) {
      getSupportActionBar().hide();
    }

    MediaController mediaController = new MediaController(this);
    // Anchoring places the playback controls relative to the video view.
    mediaController.setAnchorView(videoView);
    videoView.setMediaController(mediaController);
    videoView.setVideoURI(Uri.fromFile(new File(getIntent().getStringExtra(VIDEO_FILE))));
    // Finishing on completion leaves the viewer as soon as the video has played to the end.
    videoView.setOnCompletionListener(mp -> finish());
    videoView.start();
  }

  @Override
  protected void onPause() {
    videoView.pause();
    super.onPause();
  }
}
