/*
 * Records one user's vote on one board voting, keyed by the voting id and the user's uid, with
 * separate agree and disagree flags. The two flags are independent booleans stored as received, so
 * a record can hold neither, one or both of them. Callers test each flag on its own.
 */
package com.obtazo.nemo.model.forum.vote;

import com.obtazo.nemo.rpc.IDataTransferObject;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class BoardVotingVoterDto implements IDataTransferObject {

    private static final long serialVersionUID = 1L;

    private final String boardVotingId;
    private final String uid;
    /**
     * Not derived from disagree; each flag comes from its own JSON key.
     */
    private final boolean agree;
    private final boolean disagree;

    @JsonCreator
    public BoardVotingVoterDto(
            @JsonProperty("boardVotingId") String boardVotingId,
            @JsonProperty("uid") String uid,
            @JsonProperty("agree") boolean agree,
            @JsonProperty("disagree") boolean disagree) {
        this.boardVotingId = boardVotingId;
        this.uid = uid;
        this.agree = agree;
        this.disagree = disagree;
    }

    public String getBoardVotingId() {
        return boardVotingId;
    }

    public String getUid() {
        return uid;
    }

    public boolean isAgree() {
        return agree;
    }

    public boolean isDisagree() {
        return disagree;
    }

    @Override
    public String toString() {
        return "BoardVotingVoterDto{" + "boardVotingId=" + boardVotingId + ", "
                + "uid=" + uid + ", "
                + "agree=" + agree + ", "
                + "disagree=" + disagree + "}";
    }
}
