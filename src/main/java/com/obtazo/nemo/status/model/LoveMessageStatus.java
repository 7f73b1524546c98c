/*
 * Chat status that names one message by id and has a display duration of eight seconds. Jackson
 * builds it through the annotated constructor from the "messageId" property and writes that
 * property back from the getter, next to the "@type" name.
 */
package com.obtazo.nemo.status.model;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class LoveMessageStatus implements IChatStatus {

  private static final long serialVersionUID = -4635099672487089641L;
  
  public static final int DISPLAY_DURATION_IN_MS = 8000;
  
  private final String messageId;

  @JsonCreator
  public LoveMessageStatus(@JsonProperty("messageId") String messageId) {
    this.messageId = messageId;
  }
  
  @JsonProperty
  public String getMessageId() {
    return messageId;
  }
  
}
