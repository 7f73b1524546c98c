/*
 * A notice that opens a web address when clicked, built from a UrlSystemNoticeDto's fields.
 * Because the constructor is private, instances are created through the static create methods.
 * Jackson also uses that constructor, reading the time from a "noticeTime" property.
 */
package com.obtazo.nemo.notice;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class UrlNotice extends BaseSystemNotice {

  private final String url;

  public static UrlNotice create(final String title, final String systemId, final long publishTime,
      final String url) {
    return new UrlNotice(title, systemId, publishTime, url);
  }

  public static UrlNotice create(final UrlSystemNoticeDto dto) {
    // The DTO's publishTime becomes the notice time passed to the base class.
    return create(dto.getTitle(), dto.getSystemId(), dto.getPublishTime(), dto.getUrl());
  }

  @JsonCreator
  private UrlNotice(@JsonProperty("title") final String title,
      @JsonProperty("systemId") final String systemId,
      @JsonProperty("noticeTime") long noticeTime, @JsonProperty("url") final String url) {
    super(title, systemId, noticeTime);
    this.url = url;
  }

  @JsonProperty
  public String getUrl() {
    return url;
  }

  @Override
  public void onNoticeClick(final Context context) {
    // The stored url is parsed and sent as a view intent, and the platform picks an activity that
    // handles it.
    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getUrl()));
    context.startActivity(i);
  }

}
