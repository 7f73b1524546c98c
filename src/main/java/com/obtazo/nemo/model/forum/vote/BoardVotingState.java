package com.obtazo.nemo.model.forum.vote;

/**
 * State of a board voting, as the server names it in BoardVotingDto.state.
 */
public enum BoardVotingState {
    PROGRESS, SUCCESS, FAIL;

    /**
     * An unknown or missing state gives FAIL, so it is never shown as open for votes.
     */
    public static BoardVotingState parse(String state) {
        for (BoardVotingState value : values()) {
            if (value.name().equals(state)) {
                return value;
            }
        }
        return FAIL;
    }
}
