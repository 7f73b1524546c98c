/*
 * Styles a text run with a colour taken from resources and a bold face.
 */
package com.obtazo.nemo.forum.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.CharacterStyle;

import com.obtazo.nemo.R;

/**
 * Draws a #hashtag in bold in the hashtag colour.
 */
public class HashtagSpan extends CharacterStyle {

  private final int color;

  public HashtagSpan(Context context) {
    // The colour is resolved once here, not on every draw.
    this.color = context.getResources().getColor(R.color.msg_system_color);
  }

  @Override
  public void updateDrawState(TextPaint tp) {
    tp.setColor(color);
    tp.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));
  }
}
