package com.obtazo.nemo.forum.widget;

import android.graphics.Typeface;
import android.text.style.StyleSpan;

/**
 * Marks an @mention in a reply; keeps the mentioned user's uid and name.
 */
public class MentionSpan extends StyleSpan {

  private final String uid;
  private final String name;

  public MentionSpan(String uid, String name) {
    super(Typeface.BOLD);
    this.uid = uid;
    this.name = name;
  }

  public String getUid() {
    return uid;
  }

  public String getName() {
    return name;
  }
}
