/*
 * Lists the kinds of message change, with the action name and keys for the message, its id and its
 * sub-account origin. KEY_MESSAGE_ID matches RobotEvent's and VoiceMessageEvent's string.
 */
package com.obtazo.nemo.chat.model;

public enum MessageEvent {
  ADD, DELETE, UPDATE, RESEND, SECRET_UPDATE;

  public static final String ACTION_NAME = "com.obtazo.nemo.chat.model.MESSAGE_EVENT";
  
  public static final String KEY_MESSAGE = "com.obtazo.nemo.chat.model.KEY_MESSAGE";
  public static final String KEY_MESSAGE_ID = "com.obtazo.nemo.chat.model.KEY_MESSAGE_ID";
  public static final String KEY_FROM_SUB_ACCOUNT = "com.obtazo.nemo.chat.model.KEY_FROM_SUB_ACCOUNT";
}
