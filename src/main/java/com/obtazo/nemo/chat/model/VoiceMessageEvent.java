package com.obtazo.nemo.chat.model;

/**
 * Holds a single event asking to play a voice message, with its action name and message id key.
 */
public enum VoiceMessageEvent {
  PLAY;

  public static final String ACTION_NAME = "com.obtazo.nemo.chat.model.VOICE_MESSAGE_EVENT";
  
  public static final String KEY_MESSAGE_ID = "com.obtazo.nemo.chat.model.KEY_MESSAGE_ID";
}
