/*
 * Stand-in for the YouTube Android Player API's support fragment (a player): a plain view that
 * shows the loaded video id; initialize reports success with a player that keeps the video id
 * and fullscreen state.
 */
package com.google.android.youtube.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {
  private TextView view;
  private String videoId;

  /**
   * Ignores the key and always reports success, unlike the real API, which can report
   * onInitializationFailure.
   */
  public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
    new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationSuccess(this, new Player(), false));
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    view = new TextView(inflater.getContext());
    view.setText(videoId);
    return view;
  }

  private final class Player implements YouTubePlayer {
    private OnFullscreenListener fullscreenListener;
    private boolean released;

    @Override
    public void loadVideo(String id) {
      if (released) {
        throw new IllegalStateException("This YouTubePlayer has been released");
      }
      videoId = id;
      if (view != null) {
        view.setText(id);
      }
    }

    /**
     * The flag is ignored here, unlike the real player, which applies it.
     */
    @Override
    public void addFullscreenControlFlag(int controlFlag) {
    }

    @Override
    public void setOnFullscreenListener(OnFullscreenListener listener) {
      fullscreenListener = listener;
    }

    @Override
    public void setFullscreen(boolean fullscreen) {
      if (fullscreenListener != null) {
        fullscreenListener.onFullscreen(fullscreen);
      }
    }

    @Override
    public void release() {
      released = true;
    }
  }
}
