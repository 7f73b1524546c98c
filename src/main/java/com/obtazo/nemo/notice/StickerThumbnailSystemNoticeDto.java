/*
 * Immutable server description of a sticker thumbnail notice. Jackson reads it through the
 * annotated constructor and writes it through the annotated getters. StickerThumbnailNotice.create
 * turns it into a notice, using resolveThumbnailUrls.
 */
package com.obtazo.nemo.notice;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class StickerThumbnailSystemNoticeDto implements ISystemNoticeDto {

  private static final long serialVersionUID = -6285787724920698165L;
  
  private final String title;
  private final String systemId;
  private final long publishTime;
  private final List<String> thumbnailUrls;

  @JsonCreator
  public StickerThumbnailSystemNoticeDto(@JsonProperty("title") String title,
    @JsonProperty("systemId") String systemId, 
    @JsonProperty("publishTime")long publishTime, 
    @JsonProperty("thumbnailUrls") List<String> thumbnailUrls) {
    this.title = title;
    this.systemId = systemId;
    this.publishTime = publishTime;
    this.thumbnailUrls = thumbnailUrls;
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

  /**
   * Private, so the raw URLs are reachable only through resolveThumbnailUrls; the annotation still
   * lets Jackson write them.
   */
  @JsonProperty
  private List<String> getThumbnailUrls() {
      return thumbnailUrls;
  }
  
  @Override
  @JsonProperty
  public String getTitle() {
    return title;
  }

  /**
   * Returns a new list in which a trailing .png or .jpg gets the decoration inserted before it;
   * for example, "x.jpg" with "_s" becomes "x_s.jpg". Other URLs are copied unchanged. The
   * thumbnail list must not be null, and the decoration is read as a regex replacement, so a $ or
   * a backslash in it is special.
   */
  public List<String> resolveThumbnailUrls(String imageEndPathDecoration) {
    List<String> decoratedUrls = new ArrayList<String>();
    for (String thumbnailUrl : thumbnailUrls) {
      String url = thumbnailUrl.replaceFirst("\\.png$", imageEndPathDecoration+"\\.png");
      url = url.replaceFirst("\\.jpg$", imageEndPathDecoration+"\\.jpg");
      decoratedUrls.add(url);
    }
    return decoratedUrls;
  }

@Override
public String toString() {
	// Prints the raw, undecorated thumbnail URLs.
	return "StickerThumbnailSystemNoticeDto [title=" + title + ", systemId="
			+ systemId + ", publishTime=" + publishTime + ", thumbnailUrls="
			+ thumbnailUrls + "]";
}

}
