package com.obtazo.nemo.forum;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.forum.model.board.ForumBoard;
import com.obtazo.util.CollectionsLean;
import com.obtazo.util.Predicate;

import java.util.ArrayList;
import java.util.List;

public class FavoriteBoardListAdapter extends BoardListAdapter {

    public FavoriteBoardListAdapter(OnBoardClickListener onBoardClickListener) {
        super(onBoardClickListener);
    }

    /**
     * Tells the forum tab whether any favorite has new content. Called after changes that can flip
     * that flag.
     */
    private void broadcastUnreadCountChange() {
        boolean hasNewContent = CollectionsLean.hasAny(boards, new Predicate<ForumBoard>() {
            @Override
            public boolean apply(ForumBoard input) {
                return input.hasNewContent();
            }
        });

        NemoManagers.broadcastService.broadcastForumTabUnreadCountChange(hasNewContent);
    }

    @Override
    public BoardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final BoardViewHolder holder;
        // View type 0 gets the favorite holder with its unread marker. Other types are built by
        // the base adapter.
        if (viewType == 0) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_board, parent, false);
            holder = new FavoriteBoardViewHolder(view);
        } else {
            holder = super.onCreateViewHolder(parent, viewType);
        }

        return holder;
    }

    public class FavoriteBoardViewHolder extends NormalBoardViewHolder {

        private final View unreadImageView;

        public FavoriteBoardViewHolder(View itemView) {
            super(itemView);
            unreadImageView = itemView.findViewById(R.id.unreadImageView);
        }

        @Override
        public void update(ForumBoard board, int position) {
            super.update(board, position);
            if (board.hasNewContent()) {
                unreadImageView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the marker's space, so the row layout stays the same either way.
                unreadImageView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Refreshed boards go first in the given order, and the rest keep their order after them.
     * Matching relies on ForumBoard.equals. Example: [A,B,C] with refreshed [C] becomes [C,A,B].
     */
    public void replace(List<ForumBoard> refreshed) {
        List<ForumBoard> newResults = new ArrayList<>();
        newResults.addAll(refreshed);
        boards.removeAll(refreshed);
        newResults.addAll(boards);

        boards.clear();
        boards.addAll(newResults);

        broadcastUnreadCountChange();
        notifyDataSetChanged();
    }

    @Override
    public void addAll(List<ForumBoard> newResults) {
        // Favorites change only through reset and replace, so appending is rejected.
        throw new IllegalStateException();
    }

    @Override
    public void reset(List<ForumBoard> favoriteBoards) {
        super.reset(favoriteBoards);
        broadcastUnreadCountChange();
    }

    public void updateLocalLastUpdateTime(String id, long lastUpdateTime) {
        // -1 means not found. An unknown id changes nothing.
        int index = -1;
        for (int i = 0; i < boards.size(); i++) {
            ForumBoard board = boards.get(i);
            if (id.equals(board.getForumBoardDto().getId())) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            boards.get(index).setLocalLastUpdateTime(lastUpdateTime);
            broadcastUnreadCountChange();
            notifyItemChanged(index);
        }
    }

    public void removeForumBoard(ForumBoard board) {
        // The index is read before removal so the removed position can be reported.
        int index = boards.indexOf(board);
        boards.remove(board);
        notifyItemRemoved(index);
    }
}
