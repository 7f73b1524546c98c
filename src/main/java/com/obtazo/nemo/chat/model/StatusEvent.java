package com.obtazo.nemo.chat.model;

/**
 * Holds a single typing status event, with its action name and the key for the status.
 */
public enum StatusEvent {
  TYPING;

  public static final String ACTION_NAME = "com.obtazo.nemo.chat.model.STATUS_EVENT";
  
  public static final String KEY_STATUS = "com.obtazo.nemo.chat.model.KEY_STATUS";
}
