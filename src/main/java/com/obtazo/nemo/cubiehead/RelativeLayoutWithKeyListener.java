package com.obtazo.nemo.cubiehead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

/**
 * Root of a window added to the WindowManager, which gets no onBackPressed: reports the Back key
 * to its listener instead.
 */
public class RelativeLayoutWithKeyListener extends RelativeLayout {

  public interface OnBackKeyListener {
    void onBackKeyPressed();
  }

  private OnBackKeyListener backKeyListener;

  public RelativeLayoutWithKeyListener(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setBackKeyListener(OnBackKeyListener backKeyListener) {
    this.backKeyListener = backKeyListener;
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && backKeyListener != null) {
      if (event.getAction() == KeyEvent.ACTION_UP) {
        backKeyListener.onBackKeyPressed();
      }
      return true;
    }
    return super.dispatchKeyEvent(event);
  }
}
