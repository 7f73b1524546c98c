/*
 * Sticker thumbnail notice that also carries a package code and a product id. Jackson builds it
 * from stored JSON, and create builds it from a server DTO. Clicking it opens the sticker shop, as
 * its parent does.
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
public class ReactivationStickerNotice extends StickerThumbnailNotice {

  public static ReactivationStickerNotice create(ReactivationStickerSystemNoticeDto noticeDto) {
    // A publish time of 0 from the server is replaced with the current time. The thumbnail URLs
    // get the sticker manager's image path decoration before they are stored.
    return new ReactivationStickerNotice( 
      noticeDto.getTitle(), 
      noticeDto.getSystemId(), 
      noticeDto.getPublishTime() == 0 ? System.currentTimeMillis() : noticeDto.getPublishTime(), 
      noticeDto.resolveThumbnailUrls(NemoManagers.stickerManager.getImagePathEndDecoration()),
      noticeDto.getPackageCode(),
      noticeDto.getProductId());
  }
  
  private final String packageCode;
  private final String productId;
  
  /**
   * The JSON property names match the getters, with publishTime and thumbnailUrls coming from
   * StickerThumbnailNotice, so a written notice can be read back through this constructor.
   */
  @JsonCreator
  protected ReactivationStickerNotice(
      @JsonProperty("title") String title,
      @JsonProperty("systemId") String systemId,
      @JsonProperty("publishTime") long publishTime,
      @JsonProperty("thumbnailUrls") List<String> thumbnailUrls,
      @JsonProperty("packageCode") String packageCode,
      @JsonProperty("productId") String productId) {
    super(title, systemId, publishTime, thumbnailUrls);
    this.packageCode = packageCode;
    this.productId = productId;
  }

  @JsonProperty
  public final String getPackageCode() {
    return packageCode;
  }

  @JsonProperty
  public final String getProductId() {
    return productId;
  }
  
  @Override
  public void onNoticeClick(Context context) {
    Intent intent = new Intent(context, StickerShopActivity.class);
    context.startActivity(intent);
}

}
