/*
 * Renders one board voting as a custom LinearLayout. The constructor inflates view_board_voting
 * into this view and keeps references to the info layout, the state view and two overlays.
 * bindBoardVoting then pushes a BoardVotingAllInfo into those children and uses the voting's
 * resolved state to pick which overlay shows.
 */
package com.obtazo.nemo.forum.view.voting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.obtazo.nemo.R;
import com.obtazo.nemo.forum.model.voting.BoardVotingAllInfo;
import com.obtazo.nemo.forum.widget.BoardVotingStateView;
import com.obtazo.nemo.forum.widget.VotingInfoDtoLayout;
import com.obtazo.nemo.model.forum.vote.BoardVotingDto;
import com.obtazo.nemo.model.forum.vote.BoardVotingState;

public class BoardVotingView extends LinearLayout {

    private final VotingInfoDtoLayout boardVotingInfoLayout;
    private final BoardVotingStateView votingStateView;
    private final View voteFailedOverlayView;
    private final View voteProgressingOverlayView;

    public BoardVotingView(Context context) {
        this(context, null);
    }
    
    /**
     * The layout is inflated with attach set to true, so rootView is this view. The
     * votingStateOverlay is made visible once here and is never touched again by bindBoardVoting.
     */
    public BoardVotingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.view_board_voting, this, true);
        this.boardVotingInfoLayout = (VotingInfoDtoLayout) rootView.findViewById(R.id.votingPreviewer);
        this.votingStateView = (BoardVotingStateView) rootView.findViewById(R.id.votingStateView);
        
        rootView.findViewById(R.id.votingStateOverlay).setVisibility(View.VISIBLE);
        
        this.voteFailedOverlayView = rootView.findViewById(R.id.voteFailedOverlayView);
        this.voteProgressingOverlayView = rootView.findViewById(R.id.voteProgressingOverlayView);
    }

    /**
     * A null info leaves the view exactly as it was, including its visibility; a non-null info
     * makes it visible. The dto returned by getBoardVotingDto is dereferenced, so it must not be
     * null.
     */
    public void bindBoardVoting(BoardVotingAllInfo boardVotingAllInfo) {
        if (boardVotingAllInfo != null) {
            setVisibility(View.VISIBLE);
            
            BoardVotingDto boardVotingDto = boardVotingAllInfo.getBoardVotingDto();
            this.boardVotingInfoLayout.setInfo(boardVotingDto);
            this.votingStateView.setDto(boardVotingAllInfo);
            
            // FAIL shows the failed overlay and hides the progressing one. Every other state,
            // PROGRESS included, hides the failed overlay and shows the progressing one.
            if (boardVotingDto.resolveState().equals(BoardVotingState.FAIL)) {
                voteFailedOverlayView.setVisibility(View.VISIBLE);
                voteProgressingOverlayView.setVisibility(View.GONE);
            } else if (boardVotingDto.resolveState().equals(BoardVotingState.PROGRESS)){
                voteFailedOverlayView.setVisibility(View.GONE);
                voteProgressingOverlayView.setVisibility(View.VISIBLE);
            } else {
                voteFailedOverlayView.setVisibility(View.GONE);
                voteProgressingOverlayView.setVisibility(View.VISIBLE);
            }
        }
    }

}
