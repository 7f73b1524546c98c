/*
 * Chat status saying that a member is watching a message, which is named by id. It carries an auto
 * flag that byDetect sets to true and byManual leaves null. Jackson creates it through the
 * package-private constructor. The auto getter is marked to be left out of the JSON when its value
 * is null, so a manual status carries only the message id. equals and hashCode cover both fields.
 * ChatStatusView shows the named message's image for five seconds.
 */
package com.obtazo.nemo.status.model;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class WatchMessageStatus implements IChatStatus {

  private static final long serialVersionUID = -4508771756708037718L;

  public static final int DISPLAY_DURATION_IN_MS = 5000;
  
  public static WatchMessageStatus byDetect(String messageId) {
    return new WatchMessageStatus(messageId, true);
  }
  
  public static WatchMessageStatus byManual(String messageId) {
    return new WatchMessageStatus(messageId, null);
  }

  private final String messageId;
  /**
   * The factories only ever store true or null here; the Jackson constructor accepts whatever the
   * JSON holds, including false.
   */
  private final Boolean auto;

  @JsonCreator
  WatchMessageStatus(
      @JsonProperty("messageId") String messageId,
      @JsonProperty("auto") Boolean auto) {
    this.messageId = messageId;
    this.auto = auto;
  }
  
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    WatchMessageStatus other = (WatchMessageStatus) obj;
    if (auto == null) {
      if (other.auto != null)
        return false;
    } else if (!auto.equals(other.auto))
      return false;
    if (messageId == null) {
      if (other.messageId != null)
        return false;
    } else if (!messageId.equals(other.messageId))
      return false;
    return true;
  }

  @JsonProperty
  public String getMessageId() {
    return messageId;
  }


  @Override
  public int hashCode() {
    // Combines the two fields that equals compares, so equal statuses hash alike; a null field
    // counts as 0.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((auto == null) ? 0 : auto.hashCode());
    result = prime * result + ((messageId == null) ? 0 : messageId.hashCode());
    return result;
  }

  @JsonProperty
  @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
  private Boolean isAuto() {
    return auto;
  }
  
  @JsonIgnore
  public boolean isAutoDetected() {
    return auto != null && auto;
  }

  @Override
  public String toString() {
    return "WatchMessageStatus [messageId=" + messageId + ", auto=" + auto + "]";
  }
}
