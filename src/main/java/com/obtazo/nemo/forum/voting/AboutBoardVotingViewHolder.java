/*
 * Holds one voting row's views and binds a BoardVotingAllInfo into them. The dto goes to the info
 * layout and the whole info to the state view. The promote and close buttons show only for the
 * current user's own in-progress voting.
 */
package com.obtazo.nemo.forum.voting;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.forum.CreateArticleActivity;
import com.obtazo.nemo.forum.model.voting.BoardVotingAllInfo;
import com.obtazo.nemo.forum.widget.AboutVotingInfoDtoLayout;
import com.obtazo.nemo.forum.widget.BoardVotingStateView;
import com.obtazo.nemo.model.forum.vote.BoardVotingState;

public class AboutBoardVotingViewHolder extends RecyclerView.ViewHolder {
    private final AboutVotingInfoDtoLayout boardVotingView;
    private final BoardVotingStateView votingStateView;
    private final View promoteBtnsLayout;
    private final Button promoteButton;
    private final Button closeButton;

    public AboutBoardVotingViewHolder(View itemView) {
        super(itemView);
        this.boardVotingView = (AboutVotingInfoDtoLayout) itemView.findViewById(R.id.boardVotingView);
        this.votingStateView = (BoardVotingStateView) itemView.findViewById(R.id.votingStateView);
        this.promoteBtnsLayout = itemView.findViewById(R.id.promoteBtnsLayout);
        this.promoteButton = (Button) itemView.findViewById(R.id.promoteButton);
        this.closeButton = (Button) itemView.findViewById(R.id.closeButton);
    }

    /**
     * The close listener comes from the adapter and receives no data directly, so the dto travels
     * to it as the close button's tag.
     */
    public void bind(final BoardVotingAllInfo boardVotingAllInfo, final View.OnClickListener onClickListener) {
        this.boardVotingView.setInfo(boardVotingAllInfo.getBoardVotingDto());
        this.votingStateView.setDto(boardVotingAllInfo);
        // Both conditions must hold: the stored uid must equal the creator uid, and the state must
        // resolve to PROGRESS; otherwise the whole button layout is hidden. getUid() is
        // dereferenced, so it must not be null here.
        if ((NemoManagers.pref.getUid().equals(boardVotingAllInfo.getBoardVotingDto().getCreatorUid())) && (boardVotingAllInfo.getBoardVotingDto().resolveState() == BoardVotingState.PROGRESS)) {
            this.promoteBtnsLayout.setVisibility(View.VISIBLE);
            this.promoteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Opens article creation seeded with this row's dto and tagged with the
                    // finish_create_voting source.
                    itemView.getContext().startActivity(new CreateArticleActivity.CreateIntent(itemView.getContext(), boardVotingAllInfo.getBoardVotingDto(), IAnalyticsService.CreateArticleFrom.finish_create_voting));
                }
            });
            // Holders are recycled, so the tag and listeners are reset on every bind that shows
            // the buttons. Hidden rows keep stale ones, but a GONE layout receives no clicks.
            this.closeButton.setTag(boardVotingAllInfo.getBoardVotingDto());
            this.closeButton.setOnClickListener(onClickListener);
        } else {
            this.promoteBtnsLayout.setVisibility(View.GONE);
        }
    }
}
