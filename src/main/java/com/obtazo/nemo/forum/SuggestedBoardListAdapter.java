/*
 * Extends BoardListAdapter so view type 0 rows use a suggested-board layout with icon, title and
 * favorite count, while other types fall back to the parent's holders. replace moves refreshed
 * boards to the front and keeps the rest after them, and reset loads a fresh list; each then
 * broadcasts whether any held board has new content, so the forum tab's unread marker follows the
 * list. Appending through addAll is refused.
 */
package com.obtazo.nemo.forum;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.forum.model.board.ForumBoard;
import com.obtazo.nemo.forum.view.DebugNetworkImageView;
import com.obtazo.util.CollectionsLean;

import java.util.ArrayList;
import java.util.List;

public class SuggestedBoardListAdapter extends BoardListAdapter {

  public SuggestedBoardListAdapter(OnBoardClickListener boardClickListener) {
    super(boardClickListener);
  }

  @Override
  public BoardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    BoardViewHolder boardViewHolder;
    if (viewType == 0) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_suggested_board, parent, false);
      boardViewHolder = new SuggestedBoardViewHolder(view);
    } else {
      boardViewHolder = super.onCreateViewHolder(parent, viewType);
    }
    return boardViewHolder;
  }

  /**
   * Refreshed boards go first in their given order, then earlier boards not among them; removeAll
   * matches by equals, so a refreshed board replaces its old copy instead of appearing twice. For
   * old [A, B, C] and refreshed [C, D], the result is [C, D, A, B].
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
    // Throws on every call, so callers must use reset or replace, which both keep the unread
    // broadcast in step.
    throw new IllegalStateException();
  }

  @Override
  public void reset(List<ForumBoard> favoriteBoards) {
    super.reset(favoriteBoards);
    broadcastUnreadCountChange();
  }

  private void broadcastUnreadCountChange() {
    // True if at least one held board has new content; an empty list gives false.
    boolean hasNewContent = CollectionsLean.hasAny(boards, o -> o.hasNewContent());
    NemoManagers.broadcastService.broadcastForumTabUnreadCountChange(hasNewContent);
  }

  public class SuggestedBoardViewHolder extends BoardViewHolder {
    private DebugNetworkImageView boardIconImageView;
    private TextView boardTitleTextView;
    private TextView favoriteCountTextView;

    public SuggestedBoardViewHolder(View itemView) {
      super(itemView);
      this.boardIconImageView = (DebugNetworkImageView) itemView.findViewById(R.id.boardIconImageView);
      this.boardTitleTextView = (TextView) itemView.findViewById(R.id.boardTitleTextView);
      this.favoriteCountTextView = (TextView) itemView.findViewById(R.id.favoriteCountTextView);
      // Shows the default cover until the icon URL loads.
      boardIconImageView.setDefaultImageResId(R.drawable.space_default_cover, ImageView.ScaleType.CENTER_CROP);
    }

    @Override
    public void update(ForumBoard forumBoard, int position) {
      // Parent binding runs first so shared row state is set before the suggested-row fields.
      super.update(forumBoard, position);
      this.boardIconImageView.setImageUrl(forumBoard.getMediumIcon(), NemoManagers.imageLoader);
      boardTitleTextView.setText(forumBoard.getForumBoardDto().getTitle());
      favoriteCountTextView.setText(String.valueOf(forumBoard.getForumBoardDto().getFavoriteCount()));
    }
  }

}
