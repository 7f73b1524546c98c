/*
 * Immutable notification body for an article posted by a friend: it holds the author's uid and
 * nickname, a title digest, and the board and article ids. Jackson builds it through the annotated
 * constructor and writes its type name. equals, hashCode and toString all read the same five field
 * values.
 */
package com.obtazo.nemo.model.tongzhi;

import java.util.Arrays;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.annotate.JsonTypeInfo.Id;

@JsonTypeInfo(use = Id.NAME)
public class ArticleByFriendTongZhiBody implements ITongZhiBody {

    private static final long serialVersionUID = 1L;

    private final String authorUid;
    private final String authorNickname;
    private final String titleDigest;
    private final String boardId;
    private final String articleId;

    @JsonCreator
    public ArticleByFriendTongZhiBody(
            @JsonProperty("authorUid") String authorUid,
            @JsonProperty("authorNickname") String authorNickname,
            @JsonProperty("titleDigest") String titleDigest,
            @JsonProperty("boardId") String boardId,
            @JsonProperty("articleId") String articleId) {
        this.authorUid = authorUid;
        this.authorNickname = authorNickname;
        this.titleDigest = titleDigest;
        this.boardId = boardId;
        this.articleId = articleId;
    }

    public String getAuthorUid() {
        return authorUid;
    }

    public String getAuthorNickname() {
        return authorNickname;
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
        // Comparing getClass() means a subclass instance never equals an instance of this class,
        // even when every field matches.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Arrays.equals compares the values element by element with a null-safe equals, so two
        // bodies whose fields are null in the same places are equal.
        return Arrays.equals(values(), ((ArticleByFriendTongZhiBody) o).values());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values());
    }

    /**
     * equals and hashCode both read this one array, which keeps them consistent. A field left out
     * of it is ignored by both. A new array is built on every call.
     */
    private Object[] values() {
        return new Object[] {authorUid, authorNickname, titleDigest, boardId, articleId};
    }

    @Override
    public String toString() {
        return "ArticleByFriendTongZhiBody{" + "authorUid=" + authorUid + ", "
                + "authorNickname=" + authorNickname + ", "
                + "titleDigest=" + titleDigest + ", "
                + "boardId=" + boardId + ", "
                + "articleId=" + articleId + "}";
    }
}
