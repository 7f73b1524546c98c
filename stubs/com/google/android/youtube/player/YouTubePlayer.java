/* Stand-in for the YouTube Android Player API's player interface. */
package com.google.android.youtube.player;

public interface YouTubePlayer {
  /**
   * Empty here, unlike the real API, where Provider declares initialize.
   */
  interface Provider {
  }

  interface OnInitializedListener {
    void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

    void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
  }

  interface OnFullscreenListener {
    void onFullscreen(boolean isFullscreen);
  }

  void loadVideo(String videoId);

  void addFullscreenControlFlag(int controlFlag);

  void setOnFullscreenListener(OnFullscreenListener listener);

  void setFullscreen(boolean fullscreen);

  void release();
}
