/*
 * System notice that shows sticker thumbnail images and opens the sticker shop when clicked.
 * create builds it from a server DTO and decorates the thumbnail URLs first. Jackson restores it
 * from stored JSON through the protected constructor, which ReactivationStickerNotice also uses.
 */
package com.obtazo.nemo.notice;

import android.content.Context;
import android.content.Intent;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.sticker.StickerShopActivity;

import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class StickerThumbnailNotice extends BaseSystemNotice {
  
  public static StickerThumbnailNotice create(StickerThumbnailSystemNoticeDto noticeDto) {
    // Unlike ReactivationStickerNotice.create, this keeps a publish time of 0 as 0.
    return new StickerThumbnailNotice(noticeDto.getTitle(), 
      noticeDto.getSystemId(), 
      noticeDto.getPublishTime(), 
      noticeDto.resolveThumbnailUrls(NemoManagers.stickerManager.getImagePathEndDecoration()));
  }

  private final long publishTime;
  private final List<String> thumbnailUrls;

  @JsonCreator
  protected StickerThumbnailNotice(@JsonProperty("title") String title, 
      @JsonProperty("systemId") String systemId, 
      @JsonProperty("publishTime") long publishTime, 
      @JsonProperty("thumbnailUrls") List<String> thumbnailUrls) {
    super(title, systemId, publishTime);
    // Also kept here so that getPublishTime exposes it as the JSON property this constructor reads
    // back.
    this.publishTime = publishTime;
    // Stored as given; URLs that come through create are already decorated.
    this.thumbnailUrls = thumbnailUrls;
  }

  @JsonProperty
  public long getPublishTime() {
    return publishTime;
  }

  @JsonProperty
  public final List<String> getThumbnailUrls() {
    return thumbnailUrls;
  }
  
  @Override
  public void onNoticeClick(Context context) {
    Intent intent = new Intent(context, StickerShopActivity.class);
    context.startActivity(intent);
  }

}
