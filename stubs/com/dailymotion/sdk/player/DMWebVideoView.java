/*
 * Stand-in for the Dailymotion SDK's player view (a player): a plain view that keeps the video
 * id (shown as its content description once loaded); back closes the hosting activity.
 */
package com.dailymotion.sdk.player;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class DMWebVideoView extends View {
  public static final String DEFAULT_PLAYER_URL = "https://www.dailymotion.com/embed/video/";

  private String baseUrl = DEFAULT_PLAYER_URL;
  private String videoId;

  public DMWebVideoView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setRootViewGroup(ViewGroup rootViewGroup) {
  }

  public void setBaseUrl(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  public void setVideoId(String videoId) {
    this.videoId = videoId;
  }

  public void setAutoPlay(boolean autoPlay) {
  }

  public void load() {
    setContentDescription(baseUrl + videoId);
  }

  public boolean handleBackPress(Activity activity) {
    activity.finish();
    return false;
  }

  public void onPause() {
  }

  public void onResume() {
  }
}
