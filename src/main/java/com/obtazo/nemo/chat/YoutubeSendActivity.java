/*
 * Shows a video picked for sending, with its title, and hands it back to the calling activity.
 * createIntent reuses the video's own intent and retargets it here. onLoggedInCreate reads the
 * video back, and the send button returns it as an OK result.
 */
package com.obtazo.nemo.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obtazo.nemo.R;
import com.obtazo.nemo.youtube.YoutubeVideo;

public class YoutubeSendActivity extends BaseYoutubeFragmentActivity {

  /**
   * Keeps whatever youtubeVideo.createIntent puts in the intent and changes only the target class,
   * so fromIntent can read the video back.
   */
  public static Intent createIntent(Context context, YoutubeVideo youtubeVideo) {
    Intent intent = youtubeVideo.createIntent();
    intent.setClass(context, YoutubeSendActivity.class);
    return intent;
  }
  
  private static final String YOUTUBE_VIDEO = "YOUTUBE_VIDEO";
  
  private TextView titleTextView;
  
  private View shareButtons;
  
  private YoutubeVideo youtubeVideo;
  
  @Override
  public String getVideoId() {
    return youtubeVideo.getId();
  }
  
  @Override
  protected void onLoggedInCreate(Bundle savedInstanceState) {
    youtubeVideo = YoutubeVideo.fromIntent(getIntent());
    // Finishes without setting a result when the intent carries no video.
    if (youtubeVideo == null) {
      finish();
    } else {
      getSupportActionBar().setTitle(R.string.youtube);
      setContentView(R.layout.activity_youtube_send);
      titleTextView = (TextView) findViewById(R.id.titleTextView);
      titleTextView.setText(youtubeVideo.getTitle());
      shareButtons = findViewById(R.id.shareButtons);
      initPlayerFragment();
      Button sendBtn = (Button) findViewById(R.id.sendBtn);
      sendBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The result intent comes from the same createIntent, so the caller can read it with
          // YoutubeVideo.fromIntent.
          setResult(Activity.RESULT_OK, youtubeVideo.createIntent());
          finish();
        }
      });
    }
  }
  
  @Override
  public boolean onLoggedInCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.activity_youtube, menu);
    return true;
  }

  /**
   * Relies on views bound in onLoggedInCreate.
   */
  @Override
  protected void showHideOtherViews(int visible) {
    titleTextView.setVisibility(visible);
    shareButtons.setVisibility(visible);
  }
}
