/*
 * Immutable value that carries one reply to a forum article between processes. Jackson builds it
 * through the annotated constructor, and the class tag written by the type-info annotation lets a
 * reader recreate this exact class. Getters return the stored values unchanged, while equals,
 * hashCode and toString give the reply value semantics over most of its fields.
 */
package com.obtazo.nemo.model.forum;

import com.obtazo.nemo.model.thumbor.ThumbnailUrl;
import com.obtazo.nemo.rpc.IDataTransferObject;

import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * With the class id, Jackson writes the fully qualified class name into the JSON and reads it back
 * to choose the concrete type, so JSON written before a rename or move names a class that no
 * longer exists.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public class ForumArticleReplyDto implements IDataTransferObject {

  /**
   * Fixed so Java serialization keeps accepting streams written by this class while its fields
   * stay compatible; changing the number makes earlier streams unreadable.
   */
  private static final long serialVersionUID = -4762637468061914562L;

  private final String id;
  private final String creatorUid;
  private final String nickname;
  private final long createTime;
  private final String data;
  private final ThumbnailUrl creatorThumbnailUrl;
  /**
   * The constructor stores the caller's list reference and getMentions returns that same
   * reference, so changes to that list show through this object.
   */
  private final List<ForumMentionDto> mentions;
  private final boolean deleted;
  private final String deletedReason;
  private final String localId;
  private final long likeCount;

  @JsonCreator
  public ForumArticleReplyDto(@JsonProperty("id") String id, @JsonProperty("creatorUid") String creatorUid,
      @JsonProperty("nickname") String nickname, @JsonProperty("createTime") long createTime,
      @JsonProperty("data") String data, @JsonProperty("deleted") Boolean deleted,
      @JsonProperty("deletedReason") String deletedReason, @JsonProperty("localId") String localId,
      @JsonProperty("likeCount") long likeCount, @JsonProperty("creatorThumbnailUrl") ThumbnailUrl creatorThumbnailUrl,
      @JsonProperty("mentions") List<ForumMentionDto> mentions) {
    this.id = id;
    this.creatorUid = creatorUid;
    this.nickname = nickname;
    this.createTime = createTime;
    this.data = data;
    this.creatorThumbnailUrl = creatorThumbnailUrl;
    this.mentions = mentions;
    // deleted arrives boxed, so a reply whose JSON has no deleted field or a null one gets false
    // instead of failing when it is unboxed.
    this.deleted = deleted == null ? false : deleted;
    this.deletedReason = deletedReason;
    this.localId = localId;
    this.likeCount = likeCount;
  }

  /**
   * Prints every field including the full reply text in data, so the output can be long.
   */
  @Override
  public String toString() {
    return "ForumArticleReplyDto{" +
      "id='" + id + '\'' +
      ", creatorUid='" + creatorUid + '\'' +
      ", nickname='" + nickname + '\'' +
      ", createTime=" + createTime +
      ", data='" + data + '\'' +
      ", creatorThumbnailUrl=" + creatorThumbnailUrl +
      ", deleted=" + deleted +
      ", deletedReason='" + deletedReason + '\'' +
      ", localId='" + localId + '\'' +
      ", likeCount=" + likeCount +
      ", mentions=" + mentions +
      '}';
  }

  public ThumbnailUrl getCreatorThumbnailUrl() {
    return creatorThumbnailUrl;
  }

  /**
   * 創建的timestamp
   */
  public long getCreateTime() {
    return createTime;
  }

  /**
   * 創建者uid
   */
  public String getCreatorUid() {
    return creatorUid;
  }

  /**
   * 內容
   */
  public String getData() {
    return data;
  }

  /**
   * 文章id
   */
  public String getId() {
    return id;
  }

  public long getLikeCount() {
    return likeCount;
  }

  public String getLocalId() {
    return localId;
  }

  /**
   * 創建者暱稱
   */
  public String getNickname() {
    return nickname;
  }

  public boolean isDeleted() {
    return deleted;
  }

  public String getDeletedReason() {
    return deletedReason;
  }

  public List<ForumMentionDto> getMentions() {
    return mentions;
  }

  /**
   * Compares the primitive fields first, then the strings with null-safe checks where two nulls
   * count as equal; creatorThumbnailUrl and mentions are not compared, so replies that differ only
   * there are equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ForumArticleReplyDto that = (ForumArticleReplyDto) o;

    if (createTime != that.createTime) return false;
    if (deleted != that.deleted) return false;
    if (likeCount != that.likeCount) return false;
    if (id != null ? !id.equals(that.id) : that.id != null) return false;
    if (creatorUid != null ? !creatorUid.equals(that.creatorUid) : that.creatorUid != null) return false;
    if (nickname != null ? !nickname.equals(that.nickname) : that.nickname != null) return false;
    if (data != null ? !data.equals(that.data) : that.data != null) return false;
    if (deletedReason != null ? !deletedReason.equals(that.deletedReason) : that.deletedReason != null) return false;
    if (localId != null ? !localId.equals(that.localId) : that.localId != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Uses exactly the fields equals compares, so equal replies share a hash; each step multiplies
    // the running value by 31 and adds the next field's hash, with 0 for a null field.
    int result = id != null ? id.hashCode() : 0;
    result = 31 * result + (creatorUid != null ? creatorUid.hashCode() : 0);
    result = 31 * result + (nickname != null ? nickname.hashCode() : 0);
    // Folds the 64-bit time into 32 bits by XOR of its high and low halves: createTime 4294967297
    // (2^32 + 1) gives 4294967297 ^ 1 = 4294967296, and the int cast keeps only the low 32 bits,
    // which are 0.
    result = 31 * result + (int) (createTime ^ (createTime >>> 32));
    result = 31 * result + (data != null ? data.hashCode() : 0);
    result = 31 * result + (deleted? 1 : 0);
    result = 31 * result + (deletedReason != null ? deletedReason.hashCode() : 0);
    result = 31 * result + (localId != null ? localId.hashCode() : 0);
    result = 31 * result + (int) (likeCount ^ (likeCount >>> 32));
    return result;
  }
}
