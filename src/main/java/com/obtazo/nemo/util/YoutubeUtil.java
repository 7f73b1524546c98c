package com.obtazo.nemo.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public final class YoutubeUtil {

  private YoutubeUtil() {
  }

  /**
   * Opens the video in the YouTube app, or in the browser when the app is missing.
   */
  public static void tryPlayYoutubeVideo(Activity activity, String videoId) {
    try {
      activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId)));
    } catch (ActivityNotFoundException e) {
      activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId)));
    }
  }
}
