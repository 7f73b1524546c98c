/*
 * Presents a user's name as text while carrying the uid alongside, so text widgets show and
 * measure only the name.
 */
package com.obtazo.nemo.forum.view;

import android.support.annotation.NonNull;

/**
 * A mention suggestion: reads as the user's name and carries the user's uid.
 */
public class MentionCharSequence implements CharSequence {

  private final String name;
  private final String uid;

  public MentionCharSequence(String name, String uid) {
    this.name = name;
    this.uid = uid;
  }

  /**
   * Every CharSequence method delegates to name, so name must not be null or length throws.
   */
  @Override
  public int length() {
    return name.length();
  }

  @Override
  public char charAt(int index) {
    return name.charAt(index);
  }

  @Override
  public CharSequence subSequence(int start, int end) {
    return name.subSequence(start, end);
  }

  @NonNull
  @Override
  public String toString() {
    return name;
  }

  public String getName() {
    return name;
  }

  public String getUid() {
    return uid;
  }
}
