/*
 * Immutable notification body for a failed board vote. It carries only the board title, which
 * Jackson sets through the annotated constructor.
 */
package com.obtazo.nemo.model.tongzhi;

import java.util.Arrays;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.annotate.JsonTypeInfo.Id;

@JsonTypeInfo(use = Id.NAME)
public class BoardVotingFailedTongZhiBody implements ITongZhiBody {

    private static final long serialVersionUID = 1L;

    private final String boardTitle;

    @JsonCreator
    public BoardVotingFailedTongZhiBody(
            @JsonProperty("boardTitle") String boardTitle) {
        this.boardTitle = boardTitle;
    }

    public String getBoardTitle() {
        return boardTitle;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // With a single element, this reduces to a null-safe comparison of the two board titles.
        return Arrays.equals(values(), ((BoardVotingFailedTongZhiBody) o).values());
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode of a one-element array is 31 plus the element's hash. A null title
        // therefore hashes to 31.
        return Arrays.hashCode(values());
    }

    private Object[] values() {
        return new Object[] {boardTitle};
    }

    @Override
    public String toString() {
        return "BoardVotingFailedTongZhiBody{" + "boardTitle=" + boardTitle + "}";
    }
}
