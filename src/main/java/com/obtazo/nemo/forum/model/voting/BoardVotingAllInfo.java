/*
 * Bundles a board vote with its agree and disagree counts and, optionally, a voter record. Missing
 * counts read as zero, and a missing voter record means neither agree nor disagree.
 */
package com.obtazo.nemo.forum.model.voting;

import com.obtazo.nemo.model.forum.vote.BoardVotingCountDto;
import com.obtazo.nemo.model.forum.vote.BoardVotingDto;
import com.obtazo.nemo.model.forum.vote.BoardVotingVoterDto;

public class BoardVotingAllInfo {

    BoardVotingDto boardVotingDto;
    BoardVotingCountDto boardVotingCountDto;
    private BoardVotingVoterDto voterDto;

    /**
     * Leaves voterDto null, so hasVoteAgree and hasVoteDisagree both return false.
     */
    public BoardVotingAllInfo(BoardVotingDto boardVotingDto, BoardVotingCountDto boardVotingCountDto) {
        this.boardVotingDto = boardVotingDto;
        this.boardVotingCountDto = boardVotingCountDto;
    }

    public BoardVotingAllInfo(BoardVotingDto boardVotingDto, BoardVotingCountDto boardVotingCountDto,
                              BoardVotingVoterDto voterDto) {
        this.boardVotingDto = boardVotingDto;
        this.boardVotingCountDto = boardVotingCountDto;
        this.voterDto = voterDto;
    }

    public boolean hasVoteAgree() {
        return voterDto != null && voterDto.isAgree();
    }

    public boolean hasVoteDisagree() {
        return voterDto != null && voterDto.isDisagree();
    }

    public BoardVotingDto getBoardVotingDto() {
        return boardVotingDto;
    }

    public long getAgreeCount() {
        // A null counts DTO gives 0 rather than failing.
        return boardVotingCountDto == null ? 0 : boardVotingCountDto.getAgreeCount();
    }

    public long getDisagreeCount() {
        return boardVotingCountDto == null ? 0 : boardVotingCountDto.getDisagreeCount();
    }

    public String getId() {
        // Needs a non-null boardVotingDto, unlike the count getters.
        return boardVotingDto.getBoardVotingId();
    }
}
