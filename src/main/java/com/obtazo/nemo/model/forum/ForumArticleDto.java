/*
 * Holds a forum article in final fields: its identity, author, timestamps, deletion state, latest
 * reply, body data, counters, owning board and a top flag. Jackson builds it through the annotated
 * constructor, and the getters' bean names match the constructor's property names. equals and
 * hashCode use the same eleven fields and leave out the board fields, the creator thumbnail and
 * the top flag. The nested reply and thumbnail supply their own equality and text.
 */
package com.obtazo.nemo.model.forum;

import com.obtazo.nemo.model.thumbor.ThumbnailUrl;
import com.obtazo.nemo.rpc.IDataTransferObject;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use=JsonTypeInfo.Id.CLASS)
public class ForumArticleDto implements IDataTransferObject {

    private static final long serialVersionUID = -8414241923288998792L;

    private final String id;
    private final String creatorUid;
    private final String nickname;
    private final long createTime;
    private final long lastUpdateTime;
    private final boolean deleted;
    /**
     * May be null; equals, hashCode and toString all handle a null reply.
     */
    private final ForumArticleReplyDto lastReply;
    private final String data;
    private final int replyCount;
    /**
     * Kept as a plain string. ForumArticleDeleteReason.tryParse can turn it into a constant,
     * giving null for null and UNKNOWN for an unmatched name.
     */
    private final String deletedReason;
    private final long likeCount;
    private final String boardId;
    private final String boardTitle;
    /**
     * Kept as a plain string, so any category name survives deserialization. BoardCategory.parse
     * maps an unmatched name to UNKNOWN.
     */
    private final String boardCategory;
    private final ThumbnailUrl creatorThumbnailUrl;
    /**
     * Serialized through isTop as property "top", which matches the constructor's parameter name.
     */
    private final boolean top;

    @JsonCreator
    public ForumArticleDto(
            @JsonProperty("id") String id,
            @JsonProperty("creatorUid") String creatorUid,
            @JsonProperty("nickname") String nickname,
            @JsonProperty("createTime") long createTime,
            @JsonProperty("lastUpdateTime") long lastUpdateTime,
            @JsonProperty("deleted") boolean deleted,
            @JsonProperty("lastReply") ForumArticleReplyDto lastReply,
            @JsonProperty("data") String data,
            @JsonProperty("replyCount") int replyCount,
            @JsonProperty("deletedReason") String deletedReason,
            @JsonProperty("likeCount") long likeCount,
            @JsonProperty("boardId") String boardId,
            @JsonProperty("boardTitle") String boardTitle,
            @JsonProperty("boardCategory") String boardCategory,
            @JsonProperty("creatorThumbnailUrl") ThumbnailUrl creatorThumbnailUrl,
            @JsonProperty("top") boolean top) {
        this.id = id;
        this.creatorUid = creatorUid;
        this.nickname = nickname;
        this.createTime = createTime;
        this.lastUpdateTime = lastUpdateTime;
        this.deleted = deleted;
        this.lastReply = lastReply;
        this.data = data;
        this.replyCount = replyCount;
        this.deletedReason = deletedReason;
        this.likeCount = likeCount;
        this.boardId = boardId;
        this.boardTitle = boardTitle;
        this.boardCategory = boardCategory;
        this.creatorThumbnailUrl = creatorThumbnailUrl;
        this.top = top;
    }

    public boolean isTop() {
        return top;
    }

    public long getCreateTime() {
        return createTime;
    }

    public ThumbnailUrl getCreatorThumbnailUrl() {
        return creatorThumbnailUrl;
    }

    public String getCreatorUid() {
        return creatorUid;
    }

    public String getData() {
        return data;
    }

    public String getId() {
        return id;
    }

    public ForumArticleReplyDto getLastReply() {
        return lastReply;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public String getNickname() {
        return nickname;
    }

    public int getReplyCount() {
        return replyCount;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public String getBoardTitle() {
        return boardTitle;
    }

    public String getBoardCategory() {
        return boardCategory;
    }

    public String getDeletedReason() {
        return deletedReason;
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = true;

        if (this == o) {
            equal = true;
        } else if (o == null || getClass() != o.getClass()) {
            equal = false;
        } else {

            ForumArticleDto that = (ForumArticleDto) o;

            // Five primitive fields are compared first, then six object fields are compared
            // null-safely; the first mismatch clears the flag and skips the rest. boardId,
            // boardTitle, boardCategory, creatorThumbnailUrl and top are never compared, so two
            // articles that differ only in these are equal.
            if (createTime != that.createTime) {
                equal = false;
            } else {
                if (deleted != that.deleted) {
                    equal = false;
                } else {
                    if (lastUpdateTime != that.lastUpdateTime) {
                        equal = false;
                    } else {
                        if (likeCount != that.likeCount) {
                            equal = false;
                        } else {
                            if (replyCount != that.replyCount) {
                                equal = false;
                            } else {
                                if (creatorUid != null ? !creatorUid.equals(that.creatorUid) : that.creatorUid != null) {
                                    equal = false;
                                } else {
                                    if (data != null ? !data.equals(that.data) : that.data != null) {
                                        equal = false;
                                    } else {
                                        if (deletedReason != null ? !deletedReason.equals(that.deletedReason) : that.deletedReason != null) {
                                            equal = false;
                                        } else {
                                            if (id != null ? !id.equals(that.id) : that.id != null) {
                                                equal = false;
                                            } else {

                                                // Delegates to ForumArticleReplyDto.equals, and two
                                                // null replies count as equal.
                                                if (lastReply != null ? !lastReply.equals(that.lastReply) : that.lastReply != null) {
                                                    equal = false;
                                                } else {

                                                    if (nickname != null ? !nickname.equals(that.nickname) : that.nickname != null) {
                                                        equal = false;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return equal;
    }

    @Override
    public int hashCode() {
        // Covers exactly the eleven fields that equals compares, so a field added to one method
        // needs adding to the other to keep equal articles hashing alike.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (creatorUid != null ? creatorUid.hashCode() : 0);
        result = 31 * result + (nickname != null ? nickname.hashCode() : 0);
        result = 31 * result + (int) (createTime ^ (createTime >>> 32));
        result = 31 * result + (int) (lastUpdateTime ^ (lastUpdateTime >>> 32));
        // Booleans add 1 or 0, and replyCount adds its own value. A deleted article with every
        // other field zero or null hashes to 1 here, then is multiplied by 31 five more times,
        // giving 31^5 = 28629151.
        result = 31 * result + (deleted ? 1 : 0);
        result = 31 * result + (deletedReason != null ? deletedReason.hashCode() : 0);
        result = 31 * result + (lastReply != null ? lastReply.hashCode() : 0);
        result = 31 * result + (data != null ? data.hashCode() : 0);
        result = 31 * result + replyCount;
        // The long is folded by XOR of its halves; a likeCount of 5 has a zero high half and so
        // contributes 5.
        result = 31 * result + (int) (likeCount ^ (likeCount >>> 32));
        return result;
    }

    public String getBoardId() {
        return boardId;
    }

    @Override
    public String toString() {
        // Prints every field, including the ones that equals ignores. String values are
        // single-quoted, and a null nested value prints as null.
        return "ForumArticleDto{" +
                "id='" + id + '\'' +
                ", creatorUid='" + creatorUid + '\'' +
                ", nickname='" + nickname + '\'' +
                ", createTime=" + createTime +
                ", lastUpdateTime=" + lastUpdateTime +
                ", deleted=" + deleted +
                ", deletedReason='" + deletedReason + '\'' +
                ", lastReply=" + lastReply +
                ", data='" + data + '\'' +
                ", replyCount=" + replyCount +
                ", likeCount=" + likeCount +
                ", boardId='" + boardId + '\'' +
                ", boardTitle='" + boardTitle + '\'' +
                ", boardCategory='" + boardCategory + '\'' +
                ", creatorThumbnailUrl=" + creatorThumbnailUrl +
                ", top=" + top +
                '}';
    }

    public long getLikeCount() {
        return likeCount;
    }
}
