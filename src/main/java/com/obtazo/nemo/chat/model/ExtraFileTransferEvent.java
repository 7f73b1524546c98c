/*
 * Lists the stages of an extra-file transfer, with the action name and extra keys that carry such
 * an event's progress, code, path and file type.
 */
package com.obtazo.nemo.chat.model;

public enum ExtraFileTransferEvent {
  ADD, START, PROGRESS, COMPLETE, FAIL, READY;

  public static final String ACTION_NAME = "com.obtazo.nemo.chat.model.EXTRA_FILE_TRANSFER_EVENT";
  
  public static final String KEY_PROGRESS = "com.obtazo.nemo.chat.model.ExtraFileTransferEvent.KEY_PROGRESS";
  
  public static final String CODE = "com.obtazo.nemo.chat.model.ExtraFileTransferEvent.KEY_CODE";
  public static final String KEY_PATH = "com.obtazo.nemo.chat.model.ExtraFileTransferEvent.KEY_PATH";
  public static final String EXTRA_FILE_TYPE = "com.obtazo.nemo.chat.model.ExtraFileTransferEvent.EXTRA_FILE_TYPE";
}
