/*
 * Board list adapter that marks each board row selected or not by asking an IBoardSelector. View
 * type 0 inflates the board item layout into a RecommendedBoardViewHolder. Every other type falls
 * through to the parent adapter.
 */
package com.obtazo.nemo.forum;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.nemo.R;
import com.obtazo.nemo.forum.model.board.ForumBoard;
import com.obtazo.nemo.model.forum.ForumBoardDto;

import java.util.List;

public class RecommendedBoardListAdapter extends BoardListAdapter {

  private IBoardSelector boardSelector;

  public RecommendedBoardListAdapter(OnBoardClickListener onBoardClickListener, IBoardSelector boardSelector) {
    super(onBoardClickListener);
    this.boardSelector = boardSelector;
  }

  @Override
  public BoardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    BoardViewHolder holder;
    if (viewType == 0) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_board, parent, false);
      holder = new RecommendedBoardViewHolder(view);
    } else {
      holder = super.onCreateViewHolder(parent, viewType);
    }
    return holder;
  }

  @Override
  public void reset(List<ForumBoard> favoriteBoards) {
    super.reset(favoriteBoards);
  }

  /**
   * Queried on every row update, so a selection change shows only after the rows are rebound.
   */
  public interface IBoardSelector {
    boolean isBoardSelected(ForumBoardDto forumBoardDto);
  }
  
  public class RecommendedBoardViewHolder extends BoardListAdapter.NormalBoardViewHolder {

    public RecommendedBoardViewHolder(View itemView) {
      super(itemView);
    }

    @Override
    public void update(ForumBoard forumBoard, int position) {
      super.update(forumBoard, position);
      // Runs after the parent's update so that the selected state is the last thing set on the row
      // view.
      itemView.setSelected(boardSelector.isBoardSelected(forumBoard.getForumBoardDto()));
    }

  }

}
