/*
 * Reports the agree and disagree tallies for one board voting, keyed by boardVotingId, which is
 * also the id field of BoardVotingDto. The counts are primitive longs, so they are never null. Any
 * total or ratio is left to the caller; for example, 30 agree and 10 disagree give 40 votes and 75
 * percent agreement.
 */
package com.obtazo.nemo.model.forum.vote;

import com.obtazo.nemo.rpc.IDataTransferObject;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class BoardVotingCountDto implements IDataTransferObject {

    private static final long serialVersionUID = 1L;

    private final String boardVotingId;
    private final long agreeCount;
    private final long disagreeCount;

    @JsonCreator
    public BoardVotingCountDto(
            @JsonProperty("boardVotingId") String boardVotingId,
            @JsonProperty("agreeCount") long agreeCount,
            @JsonProperty("disagreeCount") long disagreeCount) {
        this.boardVotingId = boardVotingId;
        this.agreeCount = agreeCount;
        this.disagreeCount = disagreeCount;
    }

    public String getBoardVotingId() {
        return boardVotingId;
    }

    public long getAgreeCount() {
        return agreeCount;
    }

    public long getDisagreeCount() {
        return disagreeCount;
    }

    @Override
    public String toString() {
        return "BoardVotingCountDto{" + "boardVotingId=" + boardVotingId + ", "
                + "agreeCount=" + agreeCount + ", "
                + "disagreeCount=" + disagreeCount + "}";
    }
}
