/*
 * Immutable envelope that pairs a decoded chat status with its topic, sender uid and send time.
 * ChatStatusView ignores it unless the topic equals the group's topic and the sender uid is a
 * member of the group.
 */
package com.obtazo.nemo.status.model;

import java.io.Serializable;

public class ReceivedStatus implements Serializable {
  
  private static final long serialVersionUID = 1856776486034813047L;
  
  private final long sendTime;
  private final String senderUid;
  private final String topic;
  private final IChatStatus chatStatus;
  
  /**
   * The argument order is topic, sender, status, time, which is not the order of the fields.
   */
  public ReceivedStatus(String topic, String senderUid, IChatStatus chatStatus, long sendTime) {
    this.topic = topic;
    this.senderUid = senderUid;
    this.sendTime = sendTime;
    this.chatStatus = chatStatus;
  }
  
  public IChatStatus getChatStatus() {
    return chatStatus;
  }
  
  public String getSenderUid() {
    return senderUid;
  }
  
  public long getSendTime() {
    return sendTime;
  }
  
  public String getTopic() {
    return topic;
  }
  
}
