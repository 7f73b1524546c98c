/*
 * Lists the progress, completion and failure of a media message transfer, with the action name and
 * keys for topics, progress and remote key path.
 */
package com.obtazo.nemo.chat.model;

public enum MediaMessageTransferEvent {
  PROGRESS, COMPLETE, FAIL;

  public static final String KEY_TOPICS = "com.obtazo.nemo.chat.model.KEY_TOPICS";
  public static final String KEY_PROGRESS = "com.obtazo.nemo.chat.model.KEY_PROGRESS";
  public static final String KEY_REMOTE_KEYPATH = "com.obtazo.nemo.chat.model.KEY_REMOTE_KEYPATH";

  public static final String ACTION_NAME = "com.obtazo.nemo.chat.model.MEDIA_MESSAGE_TRANSFER_EVENT";
}
