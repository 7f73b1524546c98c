/*
 * Immutable wire form of a version notice. Jackson binds it from JSON and writes it back through
 * the annotated constructor and getters, and VersionNotice.create turns it into a VersionNotice.
 * Two instances are equal when all six fields match, with null strings equal only to null.
 * hashCode uses the same six fields, so equal objects hash alike.
 */
package com.obtazo.nemo.notice;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class VersionSystemNoticeDto implements ISystemNoticeDto {

  private static final long serialVersionUID = -4085754686389000659L;

  private final String title;
  private final String systemId;
  private final long publishTime;
  private final String htmlContent;
  private final String nemoVersion;
  private final boolean important;

  /**
   * Parameters are bound by JSON property name, so their order is free, but the names must match
   * the getters' properties for a round trip.
   */
  @JsonCreator
  public VersionSystemNoticeDto(@JsonProperty("title") final String title,
      @JsonProperty("systemId") final String systemId,
      @JsonProperty("publishTime") final long publishTime,
      @JsonProperty("htmlContent") final String htmlContent,
      @JsonProperty("nemoVersion") final String nemoVersion,
      @JsonProperty("important") final boolean important) {
    this.title = title;
    this.systemId = systemId;
    this.publishTime = publishTime;
    this.htmlContent = htmlContent;
    this.nemoVersion = nemoVersion;
    this.important = important;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Exact class match, not instanceof, so an instance of a subclass is never equal to an
    // instance of this class.
    if (getClass() != obj.getClass()) {
      return false;
    }
    VersionSystemNoticeDto other = (VersionSystemNoticeDto) obj;
    // Null-safe string comparison: two null fields match, while null against a value does not.
    if (htmlContent == null) {
      if (other.htmlContent != null) {
        return false;
      }
    } else if (!htmlContent.equals(other.htmlContent)) {
      return false;
    }
    if (important != other.important) {
      return false;
    }
    if (nemoVersion == null) {
      if (other.nemoVersion != null) {
        return false;
      }
    } else if (!nemoVersion.equals(other.nemoVersion)) {
      return false;
    }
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
  public String getHtmlContent() {
    return htmlContent;
  }

  @JsonProperty
  public String getNemoVersion() {
    return nemoVersion;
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
    result = prime * result + ((htmlContent == null) ? 0 : htmlContent.hashCode());
    // Booleans contribute the fixed values 1231 or 1237, the same ones Boolean.hashCode uses.
    result = prime * result + (important ? 1231 : 1237);
    result = prime * result + ((nemoVersion == null) ? 0 : nemoVersion.hashCode());
    // XOR of the high and low 32-bit halves; e.g. publishTime 7 stays 7 because its high half is
    // 0.
    result = prime * result + (int) (publishTime ^ (publishTime >>> 32));
    result = prime * result + ((systemId == null) ? 0 : systemId.hashCode());
    result = prime * result + ((title == null) ? 0 : title.hashCode());
    // A field added to equals must also be added here, or equal objects could hash differently.
    return result;
  }

  @JsonProperty
  public boolean isImportant() {
    return important;
  }

  @Override
  public String toString() {
    return "VersionSystemNoticeDto [title=" + title + ", systemId=" + systemId + ", publishTime="
        + publishTime + ", htmlContent=" + htmlContent + ", nemoVersion=" + nemoVersion
        + ", important=" + important + "]";
  }

}
