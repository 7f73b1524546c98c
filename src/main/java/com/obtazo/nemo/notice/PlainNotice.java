/*
 * Minimal system notice holding only a title, a system id and a time, used as the fallback when a
 * richer notice type cannot be built; clicking it does nothing.
 */
package com.obtazo.nemo.notice;

import android.content.Context;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class PlainNotice extends BaseSystemNotice {

  public static PlainNotice fallback(String title, String systemId) {
    // Uses the current time in epoch milliseconds when the caller has no publish time.
    return fallback(title, systemId, new Date().getTime());
  }

  public static PlainNotice fallback(String title, String systemId, long noticeTime) {
    return new PlainNotice(title, systemId, noticeTime);
  }

  public static PlainNotice fallback(UnknownNoticeDto dto) {
    return new PlainNotice(dto.getTitle(), dto.getSystemId(), dto.getPublishTime());
  }

  /**
   * Jackson builds instances through this constructor from the title, systemId and noticeTime
   * properties; other code goes through the fallback factories.
   */
  @JsonCreator
  private PlainNotice(
      @JsonProperty("title") String title,
      @JsonProperty("systemId") String systemId,
      @JsonProperty("noticeTime") long noticeTime) {
    super(title, systemId, noticeTime);
  }

  @Override
  public void onNoticeClick(Context context) {
  }

}
