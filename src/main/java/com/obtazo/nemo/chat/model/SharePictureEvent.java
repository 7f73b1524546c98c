/*
 * Holds a single event for starting a picture share, with its action name and the key for the
 * picture's URI.
 */
package com.obtazo.nemo.chat.model;

public enum SharePictureEvent {
  START_SHARING;

  public static final String ACTION_NAME = "com.obtazo.nemo.chat.model.SHARE_PICTURE_EVENT";
  
  public static final String KEY_URI = "com.obtazo.nemo.chat.model.KEY_URI";
}
