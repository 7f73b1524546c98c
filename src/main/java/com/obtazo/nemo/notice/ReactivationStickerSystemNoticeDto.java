/*
 * Immutable server description of a sticker reactivation notice. Jackson reads it through the
 * annotated constructor and writes it through the annotated getters, including the private
 * thumbnail getter. Equality and the hash code cover all six fields. resolveThumbnailUrls produces
 * the decorated URL list that ReactivationStickerNotice.create stores.
 */
package com.obtazo.nemo.notice;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class ReactivationStickerSystemNoticeDto implements ISystemNoticeDto {

  private static final long serialVersionUID = 5707881696699136066L;
  
  private final String title;
  private final String systemId;
  private final long publishTime;
  private final List<String> thumbnailUrls;
  private final String packageCode;
  private final String productId;

  @JsonCreator
  public ReactivationStickerSystemNoticeDto(@JsonProperty("title") String title, 
    @JsonProperty("systemId") String systemId, 
    @JsonProperty("publishTime")long publishTime, 
    @JsonProperty("thumbnailUrls") List<String> thumbnailUrls ,
    @JsonProperty("packageCode") String packageCode,
    @JsonProperty("productId") String productId) {
    this.title = title;
    this.systemId = systemId;
    this.publishTime = publishTime;
    this.thumbnailUrls = thumbnailUrls;
    this.packageCode = packageCode;
    this.productId = productId;
   }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    ReactivationStickerSystemNoticeDto other = (ReactivationStickerSystemNoticeDto) obj;
    if (publishTime != other.publishTime)
      return false;
    if (packageCode == null) {
      if (other.packageCode != null)
        return false;
    } else if (!packageCode.equals(other.packageCode))
      return false;
    if (productId == null) {
      if (other.productId != null)
        return false;
    } else if (!productId.equals(other.productId))
      return false;
    if (systemId == null) {
      if (other.systemId != null)
        return false;
    } else if (!systemId.equals(other.systemId))
      return false;
    if (thumbnailUrls == null) {
      if (other.thumbnailUrls != null)
        return false;
    } else if (!thumbnailUrls.equals(other.thumbnailUrls))
      return false;
    if (title == null) {
      if (other.title != null)
        return false;
    } else if (!title.equals(other.title))
      return false;
    return true;
  }

  @JsonProperty
  public String getPackageCode() {
    return packageCode;
  }

  @JsonProperty
  public String getProductId() {
    return productId;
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

  @JsonProperty
  private List<String> getThumbnailUrls() {
      return thumbnailUrls;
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
    // Folds the 64-bit time into 32 bits by XORing its high half into its low half. For
    // publishTime 1 this term is 1, so result is 31 + 1 = 32 before the next field.
    result = prime * result + (int) (publishTime ^ (publishTime >>> 32));
    result = prime * result + ((packageCode == null) ? 0 : packageCode.hashCode());
    result = prime * result + ((productId == null) ? 0 : productId.hashCode());
    result = prime * result + ((systemId == null) ? 0 : systemId.hashCode());
    result = prime * result + ((thumbnailUrls == null) ? 0 : thumbnailUrls.hashCode());
    result = prime * result + ((title == null) ? 0 : title.hashCode());
    return result;
  }

  /**
   * Expects a non-null thumbnail list and returns a new list, leaving the stored one unchanged.
   */
  public List<String> resolveThumbnailUrls(String imageEndPathDecoration) {
    List<String> decoratedUrls = new ArrayList<String>();
    for (String thumbnailUrl : thumbnailUrls) {
      // Inserts the decoration just before a trailing .png, so with the decoration "_s", "a/b.png"
      // becomes "a/b_s.png". This is a regex replacement string: "\\." yields a plain dot, and a $
      // or a backslash in the decoration is treated specially.
      String url = thumbnailUrl.replaceFirst("\\.png$", imageEndPathDecoration+"\\.png");
      // After the first step a URL can still end in .jpg only if it did not end in .png, so at
      // most one suffix changes; URLs with other endings pass through unchanged.
      url = url.replaceFirst("\\.jpg$", imageEndPathDecoration+"\\.jpg");
      decoratedUrls.add(url);
    }
    return decoratedUrls;
  }

@Override
public String toString() {
	// Lists all six fields, with the thumbnail URLs undecorated.
	return "ReactivationStickerSystemNoticeDto [title=" + title
			+ ", systemId=" + systemId + ", publishTime=" + publishTime
			+ ", thumbnailUrls=" + thumbnailUrls + ", packageCode="
			+ packageCode + ", productId=" + productId + "]";
}
  

}
