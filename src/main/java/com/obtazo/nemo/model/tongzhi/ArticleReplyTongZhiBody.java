/*
 * Immutable notification body for a reply to an article: the replier's uid and nickname, a title
 * digest, and the board and article ids. Jackson constructs it from the annotated parameters. The
 * same five values drive equality, hashing and the string form.
 */
package com.obtazo.nemo.model.tongzhi;

import java.util.Arrays;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.annotate.JsonTypeInfo.Id;

@JsonTypeInfo(use = Id.NAME)
public class ArticleReplyTongZhiBody implements ITongZhiBody {

    private static final long serialVersionUID = 1L;

    private final String replierUid;
    private final String replierNickname;
    private final String titleDigest;
    private final String boardId;
    private final String articleId;

    @JsonCreator
    public ArticleReplyTongZhiBody(
            @JsonProperty("replierUid") String replierUid,
            @JsonProperty("replierNickname") String replierNickname,
            @JsonProperty("titleDigest") String titleDigest,
            @JsonProperty("boardId") String boardId,
            @JsonProperty("articleId") String articleId) {
        this.replierUid = replierUid;
        this.replierNickname = replierNickname;
        this.titleDigest = titleDigest;
        this.boardId = boardId;
        this.articleId = articleId;
    }

    public String getReplierUid() {
        return replierUid;
    }

    public String getReplierNickname() {
        return replierNickname;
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
        // The classes must be identical; a subclass with matching fields still compares unequal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Arrays.equals is null-safe per element, so bodies whose fields are null in the same
        // places are equal.
        return Arrays.equals(values(), ((ArticleReplyTongZhiBody) o).values());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values());
    }

    /**
     * equals and hashCode share this array, which keeps them consistent. A new field must be
     * listed here. A new array is created on every call.
     */
    private Object[] values() {
        return new Object[] {replierUid, replierNickname, titleDigest, boardId, articleId};
    }

    @Override
    public String toString() {
        return "ArticleReplyTongZhiBody{" + "replierUid=" + replierUid + ", "
                + "replierNickname=" + replierNickname + ", "
                + "titleDigest=" + titleDigest + ", "
                + "boardId=" + boardId + ", "
                + "articleId=" + articleId + "}";
    }
}
