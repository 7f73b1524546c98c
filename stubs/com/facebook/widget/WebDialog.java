/*
 * Stand-in for the Facebook SDK 3.x feed dialog: showing it posts at once and reports a post id
 * to the listener.
 */
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog {
  public interface OnCompleteListener {
    void onComplete(Bundle values, FacebookException error);
  }

  private final OnCompleteListener listener;

  private WebDialog(OnCompleteListener listener) {
    this.listener = listener;
  }

  public void show() {
    Bundle values = new Bundle();
    values.putString("post_id", "post-" + System.currentTimeMillis());
    if (listener != null) {
      listener.onComplete(values, null);
    }
  }

  public static class FeedDialogBuilder {
    private OnCompleteListener listener;

    public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
    }

    public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
      this.listener = listener;
      return this;
    }

    public WebDialog build() {
      return new WebDialog(listener);
    }
  }
}
