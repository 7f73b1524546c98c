/*
 * Immutable notification body for a mention in an article: the mentioner's uid and nickname, a
 * title digest, and the board and article ids. Jackson fills it through the constructor's named
 * properties. equals, hashCode and toString are all built on these five values.
 */
package com.obtazo.nemo.model.tongzhi;

import java.util.Arrays;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.annotate.JsonTypeInfo.Id;

@JsonTypeInfo(use = Id.NAME)
public class ArticleMentionTongZhiBody implements ITongZhiBody {

    private static final long serialVersionUID = 1L;

    private final String mentionerUid;
    private final String mentionerNickname;
    private final String titleDigest;
    private final String boardId;
    private final String articleId;

    @JsonCreator
    public ArticleMentionTongZhiBody(
            @JsonProperty("mentionerUid") String mentionerUid,
            @JsonProperty("mentionerNickname") String mentionerNickname,
            @JsonProperty("titleDigest") String titleDigest,
            @JsonProperty("boardId") String boardId,
            @JsonProperty("articleId") String articleId) {
        this.mentionerUid = mentionerUid;
        this.mentionerNickname = mentionerNickname;
        this.titleDigest = titleDigest;
        this.boardId = boardId;
        this.articleId = articleId;
    }

    public String getMentionerUid() {
        return mentionerUid;
    }

    public String getMentionerNickname() {
        return mentionerNickname;
    }

    public String getTitleDigest() {
        return titleDigest;
    }

    public String getBoardId() {
        return boardId;
    }

    public String getArticleId() {
        return articleId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Because getClass() is compared instead of using instanceof, a subclass never equals this
        // class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Each of the five values is compared in turn with a null-safe equals. Null fields match
        // null fields.
        return Arrays.equals(values(), ((ArticleMentionTongZhiBody) o).values());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values());
    }

    /**
     * The single source for equality and hashing. A field missing here would be ignored by both.
     * Each call allocates a fresh array.
     */
    private Object[] values() {
        return new Object[] {mentionerUid, mentionerNickname, titleDigest, boardId, articleId};
    }

    @Override
    public String toString() {
        return "ArticleMentionTongZhiBody{" + "mentionerUid=" + mentionerUid + ", "
                + "mentionerNickname=" + mentionerNickname + ", "
                + "titleDigest=" + titleDigest + ", "
                + "boardId=" + boardId + ", "
                + "articleId=" + articleId + "}";
    }
}
