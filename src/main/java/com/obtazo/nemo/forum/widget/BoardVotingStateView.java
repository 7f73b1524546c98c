/*
 * Shows the state of a board vote. setDto first hides all three state panels, then shows the one
 * for the DTO's resolved state. For a vote in progress, the text gives the days left until the end
 * time and the agree count. For a successful vote, a button opens the article list of the target
 * board.
 */
package com.obtazo.nemo.forum.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.forum.ArticleListActivity;
import com.obtazo.nemo.forum.model.voting.BoardVotingAllInfo;
import com.obtazo.nemo.model.forum.vote.BoardVotingDto;

import java.util.Date;

public class BoardVotingStateView extends RelativeLayout {
    private View failedView;
    private View stateProgressView;
    private TextView votingStateTextView;
    private View successView;
    private final Button gotoBoardBtn;

    public BoardVotingStateView(Context context) {
        this(context, null);
    }

    public BoardVotingStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View contentView = LayoutInflater.from(context).inflate(R.layout.view_board_voting_state_view, this, true);
        failedView = contentView.findViewById(R.id.failedView);

        stateProgressView = contentView.findViewById(R.id.progressView);
        successView = contentView.findViewById(R.id.successView);
        gotoBoardBtn = (Button) contentView.findViewById(R.id.goToBoardBtn);
        votingStateTextView = (TextView) contentView.findViewById(R.id.votingStateTextView);
    }

    public void setDto(final BoardVotingAllInfo boardVotingAllInfo) {
    	final BoardVotingDto boardVotingDto = boardVotingAllInfo.getBoardVotingDto();
    	stateProgressView.setVisibility(View.GONE);
        failedView.setVisibility(View.GONE);
        successView.setVisibility(View.GONE);
        // Any other state leaves every panel hidden, because all three were set to GONE above.
        switch (boardVotingDto.resolveState()) {
            case FAIL:
                failedView.setVisibility(View.VISIBLE);
                break;
            case PROGRESS:
                stateProgressView.setVisibility(View.VISIBLE);
                // getRemainingDays treats both values as milliseconds. The current time comes from
                // Date.getTime.
                long currentTime = new Date().getTime();
                long endTime = boardVotingDto.getEndTime();
                int remainingDays = getRemainingDays(currentTime, endTime);
                long agreeCount = boardVotingAllInfo.getAgreeCount();
				// The format string gets the day count first and the agree count second.
				votingStateTextView.setText(String.format(getContext().getString(R.string.board_voting_state_progress), remainingDays, agreeCount));
				votingStateTextView.setTextColor(0xff82ace8);
                break;
            case SUCCESS:
                successView.setVisibility(View.VISIBLE);
                // A new listener is set each time a SUCCESS DTO is bound, replacing the old one.
                // It opens the board of that DTO and tags the visit with the voting_article
                // source.
                gotoBoardBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getContext().startActivity(new ArticleListActivity.CreateIntent(getContext(), boardVotingDto.getTargetBoardId(), IAnalyticsService.ForumBoardFrom.voting_article));
                    }
                 });
                break;
            default:
                break;
        }
    }

    /**
     * Divides the absolute gap by 86,400,000 ms per day and adds one. A gap of 30 hours gives 1 +
     * 1 = 2, and a gap of 0 gives 1. Because of abs, an end time that has already passed also
     * gives a positive count.
     */
    public int getRemainingDays(long currentTime, long endTime) {
        return (int)(Math.abs(currentTime - endTime)/86400000 + 1);
    }
}
