/*
 * Pairs a board ID with its title in final fields, created by Jackson through the annotated
 * constructor and compared by both values.
 */
package com.obtazo.nemo.model.forum;

import com.obtazo.nemo.rpc.IDataTransferObject;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class BoardTitleDto implements IDataTransferObject {

    private final String boardId;
    private final String title;

    @JsonCreator
    public BoardTitleDto(@JsonProperty("boardId") String boardId,
            @JsonProperty("title") String title) {
        this.boardId = boardId;
        this.title = title;
    }

    public String getBoardId() {
        return boardId;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = true;

        if (this == o) {
            equal = true;
        } else if (o == null || getClass() != o.getClass()) {
            equal = false;
        } else {

            BoardTitleDto that = (BoardTitleDto) o;

            // boardId is compared first and title only when boardId matches. Each comparison is
            // null-safe, so two nulls count as equal.
            if (boardId != null ? !boardId.equals(that.boardId) : that.boardId != null) {
                equal = false;
            } else {

                if (title != null ? !title.equals(that.title) : that.title != null) {
                    equal = false;
                }
            }
        }

        return equal;
    }

    @Override
    public int hashCode() {
        // With both fields null the result is 0; with only boardId null it is just the title's
        // hash, since 31 * 0 adds nothing.
        int result = boardId != null ? boardId.hashCode() : 0;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // String values appear in single quotes, and a null value prints as 'null' through string
        // concatenation.
        return "BoardTitleDto{" +
                "boardId='" + boardId + '\'' +
                ", title='" + title + '\'' +
                '}';
    }
}
