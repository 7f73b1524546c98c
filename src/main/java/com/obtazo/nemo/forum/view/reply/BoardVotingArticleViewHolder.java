/*
 * Shows a board vote's summary and, when the user may still act on it, the agree and disagree
 * buttons. It hides the buttons if the viewer created the vote or the vote is not in progress. If
 * the viewer has already voted, it shows that vote with both buttons locked; otherwise it wires
 * the caller's click listeners.
 */
package com.obtazo.nemo.forum.view.reply;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.forum.model.voting.BoardVotingAllInfo;
import com.obtazo.nemo.forum.view.voting.BoardVotingView;
import com.obtazo.nemo.model.forum.vote.BoardVotingState;

import org.apache.commons.lang3.StringUtils;

public class BoardVotingArticleViewHolder extends RecyclerView.ViewHolder {

    private final BoardVotingView boardVotingView;
    private final View votingBtnsLayout;
    private final ImageButton voteAgreeBtn;
    private final ImageButton voteDisagreeBtn;
    private final TextView askToVoteText;

    public BoardVotingArticleViewHolder(View view) {
        super(view);
        boardVotingView = (BoardVotingView) view.findViewById(R.id.boardVotingView);
        votingBtnsLayout = view.findViewById(R.id.votingBtnsLayout);
        voteAgreeBtn = (ImageButton) view.findViewById(R.id.voteAgreeButton);
        voteDisagreeBtn = (ImageButton) view.findViewById(R.id.voteDisagreeButton);
        askToVoteText = (TextView) view.findViewById(R.id.voteAskToVoteText);
    }

    public void bind(BoardVotingAllInfo boardVotingAllInfo, View.OnClickListener onVoteAgree, View.OnClickListener onVoteDisagree) {
        // A null info leaves every view exactly as it was last bound.
        if (boardVotingAllInfo != null) {
            boardVotingView.bindBoardVoting(boardVotingAllInfo);

            if (!StringUtils.equals(NemoManagers.pref.getUid(), boardVotingAllInfo.getBoardVotingDto().getCreatorUid()) && boardVotingAllInfo.getBoardVotingDto().resolveState() == BoardVotingState.PROGRESS) {
                // The prompt is reset on every bind so that a recycled holder doesn't keep the
                // finished-vote text.
                askToVoteText.setText(R.string.board_voting_ask_to_vote);
                votingBtnsLayout.setVisibility(View.VISIBLE);
                // Already voted: the selected state marks the chosen side. Disabling both buttons
                // prevents a second vote, and the prompt switches to the finished text.
                if (boardVotingAllInfo.hasVoteAgree() || boardVotingAllInfo.hasVoteDisagree()) {
                    voteDisagreeBtn.setSelected(boardVotingAllInfo.hasVoteDisagree());
                    voteDisagreeBtn.setEnabled(false);
                    voteAgreeBtn.setSelected(boardVotingAllInfo.hasVoteAgree());
                    voteAgreeBtn.setEnabled(false);
                    askToVoteText.setText(R.string.board_voting_finish_vote);
                } else {
                    // Not yet voted: enabled and selected states are reset explicitly because a
                    // recycled holder may carry a previous vote's locked state.
                    voteAgreeBtn.setEnabled(true);
                    voteDisagreeBtn.setEnabled(true);
                    voteAgreeBtn.setSelected(false);
                    voteDisagreeBtn.setSelected(false);
                    voteAgreeBtn.setOnClickListener(onVoteAgree);
                    voteDisagreeBtn.setOnClickListener(onVoteDisagree);
                }
            } else {
                // In this branch the button states and listeners are left untouched, because the
                // whole row is hidden.
                votingBtnsLayout.setVisibility(View.GONE);
            }
        }
    }
}
