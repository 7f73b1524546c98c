/*
 * Describes one board voting: its id, title, description, icon, category, creator, target board,
 * state and end time. State and category arrive as plain strings and become enums only on request
 * through resolveState and resolveCategory, so an unknown value does not stop the JSON from being
 * read. All fields are final and set once by the annotated constructor.
 */
package com.obtazo.nemo.model.forum.vote;

import com.obtazo.nemo.model.forum.BoardCategory;
import com.obtazo.nemo.rpc.IDataTransferObject;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class BoardVotingDto implements IDataTransferObject {

    private static final long serialVersionUID = 1L;

    private final String boardVotingId;
    private final String title;
    private final String description;
    private final String icon;
    private final String category;
    private final String creatorUid;
    private final String targetBoardId;
    /**
     * Raw text such as PROGRESS, SUCCESS or FAIL. It is kept unparsed, so the getter and toString
     * return the exact value that was received.
     */
    private final String state;
    private final long endTime;

    @JsonCreator
    public BoardVotingDto(
            @JsonProperty("boardVotingId") String boardVotingId,
            @JsonProperty("title") String title,
            @JsonProperty("description") String description,
            @JsonProperty("icon") String icon,
            @JsonProperty("category") String category,
            @JsonProperty("creatorUid") String creatorUid,
            @JsonProperty("targetBoardId") String targetBoardId,
            @JsonProperty("state") String state,
            @JsonProperty("endTime") long endTime) {
        this.boardVotingId = boardVotingId;
        this.title = title;
        this.description = description;
        this.icon = icon;
        this.category = category;
        this.creatorUid = creatorUid;
        this.targetBoardId = targetBoardId;
        this.state = state;
        this.endTime = endTime;
    }

    public String getBoardVotingId() {
        return boardVotingId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getIcon() {
        return icon;
    }

    public String getCategory() {
        return category;
    }

    public String getCreatorUid() {
        return creatorUid;
    }

    public String getTargetBoardId() {
        return targetBoardId;
    }

    public String getState() {
        return state;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Delegates to BoardVotingState.parse, which matches the name exactly and gives FAIL for null
     * or unknown text. For example, "progress" in lower case gives FAIL, not PROGRESS. Each call
     * parses the string again, and no result is cached.
     */
    public BoardVotingState resolveState() {
        return BoardVotingState.parse(state);
    }

    /**
     * How a null or unknown category maps depends entirely on BoardCategory.parse; this class adds
     * no default of its own.
     */
    public BoardCategory resolveCategory() {
        return BoardCategory.parse(category);
    }

    @Override
    public String toString() {
        return "BoardVotingDto{" + "boardVotingId=" + boardVotingId + ", "
                + "title=" + title + ", "
                + "description=" + description + ", "
                + "icon=" + icon + ", "
                + "category=" + category + ", "
                + "creatorUid=" + creatorUid + ", "
                + "targetBoardId=" + targetBoardId + ", "
                + "state=" + state + ", "
                + "endTime=" + endTime + "}";
    }
}
