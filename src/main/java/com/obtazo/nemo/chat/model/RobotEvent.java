/*
 * Holds a single event kind for sending to a robot group, with its action name and message id key.
 */
package com.obtazo.nemo.chat.model;

public enum RobotEvent {
  SEND_TO_ROBOT_GROUP;

  public static final String ACTION_NAME = "com.obtazo.nemo.chat.model.ROBOT_EVENT";
  
  public static final String KEY_MESSAGE_ID = "com.obtazo.nemo.chat.model.KEY_MESSAGE_ID";
}
