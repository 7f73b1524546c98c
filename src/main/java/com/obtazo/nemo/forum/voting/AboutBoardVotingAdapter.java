/*
 * Backs the voting list, holding BoardVotingAllInfo items in load order and binding them through
 * AboutBoardVotingViewHolder with one shared close listener. Each item is added without a count.
 * The fragment appends pages with addBoardVotingDtos and later swaps in counts by id. It also
 * reads the last id as the paging cursor and the in-progress count as a creation limit.
 * removeAllItems clears everything before a reload.
 */
package com.obtazo.nemo.forum.voting;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.nemo.R;
import com.obtazo.nemo.forum.model.voting.BoardVotingAllInfo;
import com.obtazo.nemo.model.forum.vote.BoardVotingCountDto;
import com.obtazo.nemo.model.forum.vote.BoardVotingDto;
import com.obtazo.nemo.model.forum.vote.BoardVotingState;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AboutBoardVotingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<BoardVotingAllInfo> boardVotingInfos = new ArrayList<>();
    private final View.OnClickListener onCloseVoting;

    public AboutBoardVotingAdapter(View.OnClickListener onCloseVoting) {
        this.onCloseVoting = onCloseVoting;
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new AboutBoardVotingViewHolder(inflater.inflate(R.layout.view_about_board_voting, parent, false));
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((AboutBoardVotingViewHolder)holder).bind(boardVotingInfos.get(position), onCloseVoting);
    }

    /**
     * Replaces only the first item whose id matches the count's voting id, pairing the same dto
     * with the count, then redraws that row. If no item matches, as after removeAllItems, the
     * count is dropped.
     */
    public void updateBoardVotingCountDto(BoardVotingCountDto boardVotingCountDto) {
        for (int i=0;i<boardVotingInfos.size();i++) {
            BoardVotingAllInfo boardVotingAllInfo = boardVotingInfos.get(i);
            if (StringUtils.equals(boardVotingAllInfo.getId(), boardVotingCountDto.getBoardVotingId())) {
                boardVotingInfos.set(i, new BoardVotingAllInfo(boardVotingAllInfo.getBoardVotingDto(), boardVotingCountDto));
                notifyItemChanged(i);
                break;
            }
        }
    }

    public int getItemCount() {
        return boardVotingInfos.size();
    }

    /**
     * The last loaded item's id is the cursor for the next page. An empty list gives null, which
     * marks a first-page load.
     */
    public String getLastVotingId() {
        return boardVotingInfos.isEmpty() ? null : boardVotingInfos.get(boardVotingInfos.size() - 1).getId();
    }

    /**
     * Each dto starts with a null count, which updateBoardVotingCountDto fills in later.
     */
    public void addBoardVotingDtos(List<BoardVotingDto> boardVotingDtos) {
        for (BoardVotingDto boardVotingDto : boardVotingDtos) {
            boardVotingInfos.add(new BoardVotingAllInfo(boardVotingDto, null));
        }
        notifyDataSetChanged();
    }

    /**
     * Counts the items whose state resolves to PROGRESS; for example, items in PROGRESS, FAIL and
     * PROGRESS give 2.
     */
    public int getInProgressCount() {
        int count = this.boardVotingInfos.size();
        int result = 0;
        for (int i = 0; i < count; ++i) {
            BoardVotingAllInfo boardVotingAllInfo = this.boardVotingInfos.get(i);
            if (boardVotingAllInfo.getBoardVotingDto().resolveState() == BoardVotingState.PROGRESS) {
                ++result;
            }
        }
        return result;
    }

    public void removeAllItems() {
        boardVotingInfos.clear();
        notifyDataSetChanged();
    }
}
