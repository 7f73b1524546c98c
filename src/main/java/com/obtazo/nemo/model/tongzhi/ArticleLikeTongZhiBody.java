/*
 * Immutable notification body for a like on an article: the liker's uid and nickname, a title
 * digest, and the board and article ids. Jackson creates it from the constructor's named
 * properties. Equality, hashing and the string form all use those five values.
 */
package com.obtazo.nemo.model.tongzhi;

import java.util.Arrays;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.annotate.JsonTypeInfo.Id;

@JsonTypeInfo(use = Id.NAME)
public class ArticleLikeTongZhiBody implements ITongZhiBody {

    private static final long serialVersionUID = 1L;

    private final String likerUid;
    private final String likerNickname;
    private final String titleDigest;
    private final String boardId;
    private final String articleId;

    @JsonCreator
    public ArticleLikeTongZhiBody(
            @JsonProperty("likerUid") String likerUid,
            @JsonProperty("likerNickname") String likerNickname,
            @JsonProperty("titleDigest") String titleDigest,
            @JsonProperty("boardId") String boardId,
            @JsonProperty("articleId") String articleId) {
        this.likerUid = likerUid;
        this.likerNickname = likerNickname;
        this.titleDigest = titleDigest;
        this.boardId = boardId;
        this.articleId = articleId;
    }

    public String getLikerUid() {
        return likerUid;
    }

    public String getLikerNickname() {
        return likerNickname;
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
        // The exact runtime class must match, so subclasses are never equal to this class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // The comparison is element-wise and null-safe: bodies that have null in the same fields
        // still compare equal.
        return Arrays.equals(values(), ((ArticleLikeTongZhiBody) o).values());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values());
    }

    /**
     * Both equals and hashCode are derived from this order, so a new field must be appended here.
     * Otherwise it affects neither. The array is rebuilt on every call.
     */
    private Object[] values() {
        return new Object[] {likerUid, likerNickname, titleDigest, boardId, articleId};
    }

    @Override
    public String toString() {
        return "ArticleLikeTongZhiBody{" + "likerUid=" + likerUid + ", "
                + "likerNickname=" + likerNickname + ", "
                + "titleDigest=" + titleDigest + ", "
                + "boardId=" + boardId + ", "
                + "articleId=" + articleId + "}";
    }
}
