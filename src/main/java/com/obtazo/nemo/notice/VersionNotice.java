/*
 * A notice about an app version, carrying HTML content, a version string and an importance flag on
 * top of the base notice fields. Instances come from the static create methods, one of which
 * copies a VersionSystemNoticeDto. A click opens ViewVersionNoticeActivity with this notice's id,
 * and its fragment looks the notice up again to render the HTML.
 */
package com.obtazo.nemo.notice;

import android.content.Context;

import com.obtazo.nemo.NemoVersion;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class VersionNotice extends BaseSystemNotice {

  private final String htmlContent;
  private final String nemoVersion;
  private final boolean important;

  public static VersionNotice create(final String title, final String systemId,
      final long publishTime, final String htmlContent, final String nemoVersion,
      final boolean important) {
    return new VersionNotice(title, systemId, publishTime, htmlContent, nemoVersion, important);
  }

  public static VersionNotice create(final VersionSystemNoticeDto dto) {
    // Field-for-field copy; the DTO's publishTime is passed as the base notice time.
    return create(dto.getTitle(), dto.getSystemId(), dto.getPublishTime(), dto.getHtmlContent(),
        dto.getNemoVersion(), dto.isImportant());
  }

  @JsonCreator
  private VersionNotice(@JsonProperty("title") final String title,
      @JsonProperty("systemId") final String systemId,
      @JsonProperty("noticeTime") long noticeTime,
      @JsonProperty("htmlContent") final String htmlContent,
      @JsonProperty("nemoVersion") final String nemoVersion,
      @JsonProperty("important") final boolean important) {
    super(title, systemId, noticeTime);
    this.htmlContent = htmlContent;
    this.nemoVersion = nemoVersion;
    this.important = important;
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
  public boolean isImportant() {
    return important;
  }

  @Override
  public void onNoticeClick(final Context context) {
    // Only the id travels in the intent; ViewVersionNoticeFragment fetches the notice from the
    // notice manager.
    context.startActivity(ViewVersionNoticeActivity.createIntent(context, getId()));
  }

  public NemoVersion resolveNemoVersion() {
    // Parses the stored version string on each call; nothing is cached.
    return NemoVersion.fromString(getNemoVersion());
  }
}
