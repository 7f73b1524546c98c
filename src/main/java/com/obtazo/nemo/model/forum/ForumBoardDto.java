/*
 * Immutable value that describes one forum board, including its creator, store app identifiers and
 * its most recent article as a nested ForumArticleDto. Jackson builds it through the annotated
 * constructor, and the class tag it writes lets a reader recreate this exact type. Getters return
 * the stored values unchanged. equals and hashCode work over the same set of fields, every field
 * except the icon thumbnail URL, so boards that are equal always hash alike.
 */
package com.obtazo.nemo.model.forum;

import com.obtazo.nemo.model.thumbor.ThumbnailUrl;
import com.obtazo.nemo.rpc.IDataTransferObject;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * The class id puts the fully qualified class name into the JSON and uses it when reading, so JSON
 * written under an old class name or package no longer resolves.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public class ForumBoardDto implements IDataTransferObject {

  /**
   * Limits for description length and line count are public for other code to apply; the
   * constructor stores description as passed and checks neither.
   */
  public static final int DESCRIPTION_MAX_LENGTH = 500;
  public static final int DESCRIPTION_MAX_LINES = 5;

  private static final long serialVersionUID = -2081471878207742247L;
  private final String id;
  private final String appCollectionId;
  private final String title;
  private final String description;
  private final String category;
  private final String icon;
  private final String wallpaper;
  private final String androidPackageName;
  private final String iosAppleId;
  private final String country;
  /**
   * A nested article DTO that takes part in equals and hashCode, so two boards with otherwise
   * equal fields differ when their latest articles differ; both methods treat a null here safely.
   */
  private final ForumArticleDto lastArticle;
  /**
   * Creation time, last update time and favorite count are 64-bit values, and each is folded to 32
   * bits in hashCode.
   */
  private final long createTime;
  private final long lastUpdateTime;
  private final long favoriteCount;
  private final String creatorUid;
  private final String creatorNickname;
  /**
   * Primitive booleans, unlike the boxed deleted parameter of ForumArticleReplyDto, so the
   * constructor can never receive null for these two flags.
   */
  private final boolean certified;
  private final boolean deleted;
  /**
   * Stored and printed by toString but left out of equals and hashCode, so boards that differ only
   * in this URL compare equal.
   */
  private final ThumbnailUrl iconThumbnailUrl;

  /**
   *
   * @param id id
   * @param appCollectionId appCollectionId
   * @param title title
   * @param description description
   * @param category category
   * @param icon iconResId
   * @param wallpaper wallpaperResId
   * @param androidPackageName androidPackageName
   * @param iosAppleId iosAppleId
   * @param country country
   * @param lastArticle lastArticle
   * @param createTime createTime
   * @param lastUpdateTime lastUpdateTime
   * @param favoriteCount favoriteCount
   * @param creatorUid creatorUid
   * @param creatorNickname creatorNickname
   * @param certified 是否已認證
   * @param deleted 是否刪除過
   * @param iconThumbnailUrl iconThumbnailUrl
   */
  @JsonCreator
  public ForumBoardDto(@JsonProperty("id") String id,
                       @JsonProperty("appCollectionId") String appCollectionId,
                       @JsonProperty("title") String title,
                       @JsonProperty("description") String description,
                       @JsonProperty("category") String category,
                       @JsonProperty("icon") String icon,
                       @JsonProperty("wallpaper") String wallpaper,
                       @JsonProperty("androidPackageName") String androidPackageName,
                       @JsonProperty("iosAppleId") String iosAppleId,
                       @JsonProperty("country") String country,
                       @JsonProperty("lastArticle") ForumArticleDto lastArticle,
                       @JsonProperty("createTime") long createTime,
                       @JsonProperty("lastUpdateTime") long lastUpdateTime,
                       @JsonProperty("favoriteCount") long favoriteCount,
                       @JsonProperty("creatorUid") String creatorUid,
                       @JsonProperty("creatorNickname") String creatorNickname,
                       @JsonProperty("certified") boolean certified,
                       @JsonProperty("deleted") boolean deleted,
                       @JsonProperty("iconThumbnailUrl") ThumbnailUrl iconThumbnailUrl) {
    // Every argument is stored as given with no validation or defaults, so a null string or object
    // argument passes straight through to its getter.
    this.id = id;
    this.appCollectionId = appCollectionId;
    this.title = title;
    this.description = description;
    this.category = category;
    this.icon = icon;
    this.wallpaper = wallpaper;
    this.androidPackageName = androidPackageName;
    this.iosAppleId = iosAppleId;
    this.country = country;
    this.lastArticle = lastArticle;
    this.createTime = createTime;
    this.lastUpdateTime = lastUpdateTime;
    this.favoriteCount = favoriteCount;
    this.creatorUid = creatorUid;
    this.creatorNickname = creatorNickname;
    this.certified = certified;
    this.deleted = deleted;
    this.iconThumbnailUrl = iconThumbnailUrl;
  }

  /**
   * Prints all fields, and lastArticle through its own toString, so the output grows with the
   * nested article.
   */
  @Override
  public String toString() {
    return "ForumBoardDto{" +
      "id='" + id + '\'' +
      ", appCollectionId='" + appCollectionId + '\'' +
      ", title='" + title + '\'' +
      ", description='" + description + '\'' +
      ", category='" + category + '\'' +
      ", icon='" + icon + '\'' +
      ", wallpaper='" + wallpaper + '\'' +
      ", androidPackageName='" + androidPackageName + '\'' +
      ", iosAppleId='" + iosAppleId + '\'' +
      ", country='" + country + '\'' +
      ", lastArticle=" + lastArticle +
      ", createTime=" + createTime +
      ", lastUpdateTime=" + lastUpdateTime +
      ", favoriteCount=" + favoriteCount +
      ", creatorUid='" + creatorUid + '\'' +
      ", creatorNickname='" + creatorNickname + '\'' +
      ", certified=" + certified +
      ", deleted=" + deleted +
      ", iconThumbnailUrl=" + iconThumbnailUrl +
      '}';
  }

  public ThumbnailUrl getIconThumbnailUrl() {
    return iconThumbnailUrl;
  }

  public String getAndroidPackageName() {
    return androidPackageName;
  }

  /**
   * ForumAppCollection Id
   */
  public String getAppCollectionId() {
    return appCollectionId;
  }

  /**
   * 看板分類
   */
  public String getCategory() {
    return category;
  }

  /**
   * 國別
   */
  public String getCountry() {
    return country;
  }

  /**
   * 創建時間
   */
  public long getCreateTime() {
    return createTime;
  }

  /**
   * 創建者暱稱
   */
  public String getCreatorNickname() {
    return creatorNickname;
  }

  /**
   * 創建者id
   */
  public String getCreatorUid() {
    return creatorUid;
  }

  /**
   * 看板描述
   */
  public String getDescription() {
    return description;
  }

  /**
   * 被收藏次數
   */
  public long getFavoriteCount() {
    return favoriteCount;
  }

  /**
   * 看板圖標資源id
   */
  public String getIcon() {
    return icon;
  }

  /**
   * 看板id
   */
  public String getId() {
    return id;
  }

  /**
   * iOS Apple ID
   */
  public String getIosAppleId() {
    return iosAppleId;
  }

  /**
   * 最新一篇文章
   */
  public ForumArticleDto getLastArticle() {
    return lastArticle;
  }

  /**
   * 最後更新timestamp
   */
  public long getLastUpdateTime() {
    return lastUpdateTime;
  }

  /**
   * 看板名
   */
  public String getTitle() {
    return title;
  }

  /**
   * 看板延伸圖資源id
   */
  public String getWallpaper() {
    return wallpaper;
  }

  public boolean isCertified() {
    return certified;
  }

  public boolean isDeleted() {
    return deleted;
  }

  /**
   * Checks the cheap primitive fields first so most mismatches return before any string
   * comparison; the strings and lastArticle then use null-safe equality where two nulls match.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ForumBoardDto that = (ForumBoardDto) o;

    if (certified != that.certified) return false;
    if (createTime != that.createTime) return false;
    if (deleted != that.deleted) return false;
    if (favoriteCount != that.favoriteCount) return false;
    if (lastUpdateTime != that.lastUpdateTime) return false;
    if (androidPackageName != null ? !androidPackageName.equals(that.androidPackageName) : that.androidPackageName != null)
      return false;
    if (appCollectionId != null ? !appCollectionId.equals(that.appCollectionId) : that.appCollectionId != null)
      return false;
    if (category != null ? !category.equals(that.category) : that.category != null) return false;
    if (country != null ? !country.equals(that.country) : that.country != null) return false;
    if (creatorNickname != null ? !creatorNickname.equals(that.creatorNickname) : that.creatorNickname != null)
      return false;
    if (creatorUid != null ? !creatorUid.equals(that.creatorUid) : that.creatorUid != null) return false;
    if (description != null ? !description.equals(that.description) : that.description != null) return false;
    if (icon != null ? !icon.equals(that.icon) : that.icon != null) return false;
    if (id != null ? !id.equals(that.id) : that.id != null) return false;
    if (iosAppleId != null ? !iosAppleId.equals(that.iosAppleId) : that.iosAppleId != null) return false;
    // Delegates to ForumArticleDto.equals, so board equality depends on how that class defines
    // equality.
    if (lastArticle != null ? !lastArticle.equals(that.lastArticle) : that.lastArticle != null) return false;
    if (title != null ? !title.equals(that.title) : that.title != null) return false;
    if (wallpaper != null ? !wallpaper.equals(that.wallpaper) : that.wallpaper != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Mixes the fields equals compares, in declaration order, as result = 31 * result + fieldHash
    // with 0 for null, so equal boards get equal hashes; the icon thumbnail URL is left out here
    // as it is in equals.
    int result = id != null ? id.hashCode() : 0;
    result = 31 * result + (appCollectionId != null ? appCollectionId.hashCode() : 0);
    result = 31 * result + (title != null ? title.hashCode() : 0);
    result = 31 * result + (description != null ? description.hashCode() : 0);
    result = 31 * result + (category != null ? category.hashCode() : 0);
    result = 31 * result + (icon != null ? icon.hashCode() : 0);
    result = 31 * result + (wallpaper != null ? wallpaper.hashCode() : 0);
    result = 31 * result + (androidPackageName != null ? androidPackageName.hashCode() : 0);
    result = 31 * result + (iosAppleId != null ? iosAppleId.hashCode() : 0);
    result = 31 * result + (country != null ? country.hashCode() : 0);
    // Calls ForumArticleDto.hashCode, which must agree with that class's equals for this hash to
    // stay consistent with equals above.
    result = 31 * result + (lastArticle != null ? lastArticle.hashCode() : 0);
    // Example of the fold: createTime 8589934594 (2 * 2^32 + 2) gives v ^ (v >>> 32) = 8589934594
    // ^ 2 = 8589934592, and the int cast keeps only its low 32 bits, which are 0.
    result = 31 * result + (int) (createTime ^ (createTime >>> 32));
    result = 31 * result + (int) (lastUpdateTime ^ (lastUpdateTime >>> 32));
    result = 31 * result + (int) (favoriteCount ^ (favoriteCount >>> 32));
    result = 31 * result + (creatorUid != null ? creatorUid.hashCode() : 0);
    result = 31 * result + (creatorNickname != null ? creatorNickname.hashCode() : 0);
    // Booleans contribute 1 for true and 0 for false.
    result = 31 * result + (certified ? 1 : 0);
    result = 31 * result + (deleted ? 1 : 0);
    return result;
  }
}
