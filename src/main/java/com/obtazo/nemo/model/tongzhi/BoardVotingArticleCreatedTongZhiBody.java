/*
 * Immutable notification body for an article created in a board vote: the author's uid, the board
 * title, and the board and article ids. Unlike the other article bodies, it carries no nickname.
 * Jackson builds it through the annotated constructor. equals, hashCode and toString all use these
 * four values.
 */
package com.obtazo.nemo.model.tongzhi;

import java.util.Arrays;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.annotate.JsonTypeInfo.Id;

@JsonTypeInfo(use = Id.NAME)
public class BoardVotingArticleCreatedTongZhiBody implements ITongZhiBody {

    private static final long serialVersionUID = 1L;

    private final String authorUid;
    private final String boardTitle;
    private final String boardId;
    private final String articleId;

    @JsonCreator
    public BoardVotingArticleCreatedTongZhiBody(
            @JsonProperty("authorUid") String authorUid,
            @JsonProperty("boardTitle") String boardTitle,
            @JsonProperty("boardId") String boardId,
            @JsonProperty("articleId") String articleId) {
        this.authorUid = authorUid;
        this.boardTitle = boardTitle;
        this.boardId = boardId;
        this.articleId = articleId;
    }

    public String getAuthorUid() {
        return authorUid;
    }

    public String getBoardTitle() {
        return boardTitle;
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
        // An exact class match is required, so a subclass is never equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Element-wise and null-safe: bodies with matching values, including matching nulls, are
        // equal.
        return Arrays.equals(values(), ((BoardVotingArticleCreatedTongZhiBody) o).values());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values());
    }

    /**
     * equals and hashCode both come from this array. A field left out would be ignored by both. A
     * new array is allocated on every call.
     */
    private Object[] values() {
        return new Object[] {authorUid, boardTitle, boardId, articleId};
    }

    @Override
    public String toString() {
        return "BoardVotingArticleCreatedTongZhiBody{" + "authorUid=" + authorUid + ", "
                + "boardTitle=" + boardTitle + ", "
                + "boardId=" + boardId + ", "
                + "articleId=" + articleId + "}";
    }
}
