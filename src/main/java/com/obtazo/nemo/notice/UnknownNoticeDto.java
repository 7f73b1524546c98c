/*
 * Holds the fields common to all system notices, namely title, system id and publish time, for
 * JSON whose type could not be mapped to a known class. SystemNoticeDtoMapper builds it either
 * from those fields or as a failure placeholder. It is immutable, binds from JSON through its
 * annotated constructor and getters, and compares and hashes by all three fields.
 */
package com.obtazo.nemo.notice;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class UnknownNoticeDto implements ISystemNoticeDto {

  private static final long serialVersionUID = 75849716534360502L;

  private final String systemId;
  private final long publishTime;
  private final String title;

  /**
   * Jackson binds JSON properties to these parameters by name; the argument order is title,
   * systemId, publishTime, matching the mapper's direct calls.
   */
  @JsonCreator
  public UnknownNoticeDto(@JsonProperty("title") final String title,
      @JsonProperty("systemId") final String systemId,
      @JsonProperty("publishTime") final long publishTime) {
    this.systemId = systemId;
    this.publishTime = publishTime;
    this.title = title;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    UnknownNoticeDto other = (UnknownNoticeDto) obj;
    // A null string field matches only another null; otherwise the strings must be equal.
    if (publishTime != other.publishTime) {
      return false;
    }
    if (systemId == null) {
      if (other.systemId != null) {
        return false;
      }
    } else if (!systemId.equals(other.systemId)) {
      return false;
    }
    if (title == null) {
      if (other.title != null) {
        return false;
      }
    } else if (!title.equals(other.title)) {
      return false;
    }
    return true;
  }

  @JsonProperty
  public long getPublishTime() {
    return publishTime;
  }

  @Override
  @JsonProperty
  public String getSystemId() {
    return systemId;
  }

  @Override
  @JsonProperty
  public String getTitle() {
    return title;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Folds the 64-bit time into 32 bits by XOR of its high and low halves, e.g. publishTime 2^32
    // + 5 gives 1 ^ 5 = 4.
    result = prime * result + (int) (publishTime ^ (publishTime >>> 32));
    result = prime * result + ((systemId == null) ? 0 : systemId.hashCode());
    result = prime * result + ((title == null) ? 0 : title.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return "UnknownNoticeDto [systemId=" + systemId + ", publishTime=" + publishTime + ", title="
        + title + "]";
  }

}
