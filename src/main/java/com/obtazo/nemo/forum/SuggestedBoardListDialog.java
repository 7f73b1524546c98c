/*
 * Presents a dialog of suggested boards with a search field over all boards; picking one sends it
 * back to the target fragment and closes the dialog. On creation the list hides behind a progress
 * wheel while the forum daemon loads suggestions; when they arrive they are shown, kept in
 * suggestedBoards, and only then is a BoardSearchViewHelper attached to the search field. Search
 * callbacks swap the wheel and the list, and an empty search restores the saved suggestions rather
 * than clearing. A target fragment must be set, since the click handler calls it directly.
 */
package com.obtazo.nemo.forum;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.nemo.BaseDialogFragment;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.forum.model.board.ForumBoard;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.NemoUIs;

import java.util.List;

public class SuggestedBoardListDialog extends BaseDialogFragment implements BoardSearchViewHelper.BoardSearchResultView {

  private final static Logger debugLogger = Logger.getInstance(SuggestedBoardListDialog.class);
  private static final int BOARD_PAGE_SIZE = 30;
  /**
   * Intent extra key under which the chosen ForumBoard is returned.
   */
  public static final String BOARD = "BOARD";

  private RecyclerView boardListView;
  private SearchView searchView;
  private View progressWheel;
  private SuggestedBoardListAdapter boardListAdapter;
  private BoardSearchViewHelper boardSearchViewHelper;
  private List<ForumBoard> suggestedBoards;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Hides the dialog title and applies the app dialog theme; this belongs in onCreate, before
    // the dialog is built.
    setStyle(STYLE_NO_TITLE, R.style.NemoDialogTheme);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.dialog_suggested_board_list, container, false);

    BoardListAdapter.OnBoardClickListener onBoardClickListener = (holder, position) -> {
      final ForumBoard forumBoard = holder.getBoard();

      Intent intent = new Intent();
      intent.putExtra(BOARD, forumBoard);
      // Delivers the choice as an activity result with the request code set alongside the target
      // fragment, then dismisses.
      getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
      dismiss();
    };

    this.searchView = (SearchView) root.findViewById(R.id.searchView);
    NemoUIs.formatSearchView(searchView, R.string.board_search_placeholder);

    boardListAdapter = new SuggestedBoardListAdapter(onBoardClickListener);
    this.boardListView = (RecyclerView) root.findViewById(R.id.boardList);
    this.boardListView.setLayoutManager(new LinearLayoutManager(getActivity()));
    this.boardListView.setAdapter(boardListAdapter);

    this.progressWheel = root.findViewById(R.id.progressWheel);

    // Called only after every view is found and the adapter set, because it touches the list and
    // progress wheel at once.
    listSuggestedBoards();
    return root;
  }

  private void listSuggestedBoards() {
    searchBegin();
    NemoManagers.forumDaemon.listSuggestedBoards()
    .consume(dtos -> {
        // Attaching the helper only now lets searchEmpty rely on suggestedBoards, which is set in
        // this same callback.
        boardSearchViewHelper = new BoardSearchViewHelper(searchView, this);
        List<ForumBoard> forumBoards = dtos;
        suggestedBoards = forumBoards;
        searchSuccess(forumBoards);
        searchDone();
    });
  }

  @Override
  public void onDestroy() {
    if (boardSearchViewHelper != null) {
      boardSearchViewHelper.destroy();
    }
    super.onDestroy();
  }

  @Override
  public void searchBegin() {
    boardListView.setVisibility(View.INVISIBLE);
    progressWheel.setVisibility(View.VISIBLE);
  }

  @Override
  public void searchDone() {
    boardListView.setVisibility(View.VISIBLE);
    progressWheel.setVisibility(View.INVISIBLE);
  }

  @Override
  public void searchSuccess(List<ForumBoard> forumBoards) {
    boardListAdapter.reset(forumBoards);
  }

  @Override
  public void searchEmpty() {
    // Falls back to the suggestions instead of an empty list.
    boardListAdapter.reset(suggestedBoards);
  }
}
