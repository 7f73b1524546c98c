/*
 * Immutable wire form of a URL notice, holding a title, a system id, a publish time and the target
 * url. Jackson binds it from JSON and writes it back through the annotated constructor and
 * getters. UrlNotice.create copies these fields into a notice that can be shown. It defines no
 * equals or hashCode, so instances compare by identity.
 */
package com.obtazo.nemo.notice;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class UrlSystemNoticeDto implements ISystemNoticeDto {

  private static final long serialVersionUID = -3438871953799363001L;

  private final String title;
  private final String systemId;
  private final long publishTime;
  private final String url;

  /**
   * Parameter names must match the properties the getters write for a JSON round trip.
   */
  @JsonCreator
  public UrlSystemNoticeDto(@JsonProperty("title") final String title,
      @JsonProperty("systemId") final String systemId,
      @JsonProperty("publishTime") final long publishTime, @JsonProperty("url") final String url) {
    this.title = title;
    this.systemId = systemId;
    this.publishTime = publishTime;
    this.url = url;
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

  @JsonProperty
  public String getUrl() {
    return url;
  }

  @Override
  public String toString() {
    return "UrlSystemNoticeDto [title=" + title + ", systemId=" + systemId + ", publishTime="
        + publishTime + ", url=" + url + "]";
  }

}
