/*
 * Immutable notification body for a successful board vote: the creator's uid, the board title and
 * the board id. Jackson builds it through the annotated constructor. The three values drive
 * equality, hashing and the string form.
 */
package com.obtazo.nemo.model.tongzhi;

import java.util.Arrays;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.annotate.JsonTypeInfo.Id;

@JsonTypeInfo(use = Id.NAME)
public class BoardVotingSuccessTongZhiBody implements ITongZhiBody {

    private static final long serialVersionUID = 1L;

    private final String creatorUid;
    private final String boardTitle;
    private final String boardId;

    @JsonCreator
    public BoardVotingSuccessTongZhiBody(
            @JsonProperty("creatorUid") String creatorUid,
            @JsonProperty("boardTitle") String boardTitle,
            @JsonProperty("boardId") String boardId) {
        this.creatorUid = creatorUid;
        this.boardTitle = boardTitle;
        this.boardId = boardId;
    }

    public String getCreatorUid() {
        return creatorUid;
    }

    public String getBoardTitle() {
        return boardTitle;
    }

    public String getBoardId() {
        return boardId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Runtime classes must match exactly, so a subclass never equals this class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Each value is compared with a null-safe equals, so nulls in the same fields still match.
        return Arrays.equals(values(), ((BoardVotingSuccessTongZhiBody) o).values());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values());
    }

    /**
     * The single list read by both equals and hashCode. A field missing here is ignored by both.
     */
    private Object[] values() {
        return new Object[] {creatorUid, boardTitle, boardId};
    }

    @Override
    public String toString() {
        return "BoardVotingSuccessTongZhiBody{" + "creatorUid=" + creatorUid + ", "
                + "boardTitle=" + boardTitle + ", "
                + "boardId=" + boardId + "}";
    }
}
