/*
 * Shows a board search screen whose search item is expanded at once and handed to a
 * BoardSearchViewHelper, which reports back through the BoardSearchResultView callbacks
 * implemented here. searchBegin and searchDone swap the list and a progress wheel, while
 * searchSuccess and searchEmpty refill the adapter with results or an empty list. Tapping a board
 * opens its article list, tagged as reached from search, and collapsing the search item clears the
 * query and closes the screen. onCreateView must run before any callback, since the callbacks use
 * the views and adapter it sets up.
 */
package com.obtazo.nemo.forum;

import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.forum.model.board.ForumBoard;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.NemoUIs;

import java.util.Collections;
import java.util.List;

public class SearchBoardFragment extends BaseFragment implements BoardSearchViewHelper.BoardSearchResultView {
  private static final int BOARD_PAGE_SIZE = 30;
  private final static Logger debugLogger = Logger.getInstance(SearchBoardFragment.class);
  private RecyclerView boardListView;

  private String searchKey;
  private SearchView searchView;
  private View progressWheel;
  private BoardListAdapter boardListAdapter;
  private BoardSearchViewHelper boardSearchViewHelper;

  /**
   * Wires the search item and returns quietly when the menu lacks it; the helper is created only
   * here, so it stays null if this never runs, which is why onDestroy checks it.
   */
  private void initSearchItem(final Menu menu) {
    final MenuItem mainSearchItem = menu.findItem(R.id.searchBoardsItem);
    if (mainSearchItem == null) {
      return;
    }
    this.searchView = (SearchView) MenuItemCompat.getActionView(mainSearchItem);
    NemoUIs.formatSearchView(searchView, R.string.board_search_placeholder);
    boardSearchViewHelper = new BoardSearchViewHelper(searchView, this);
    MenuItemCompat.setOnActionExpandListener(mainSearchItem, new MenuItemCompat.OnActionExpandListener() {
      @Override
      public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
      }

      @Override
      public boolean onMenuItemActionCollapse(MenuItem item) {
        // Clears the query without submitting it, then leaves the screen, so backing out of search
        // closes the fragment rather than showing an unfiltered list.
        searchView.setQuery("", false);
        close();
        return true;
      }
    });
    // Expands right away so the search field is ready as soon as the menu appears.
    MenuItemCompat.expandActionView(mainSearchItem);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Inflates and wires the menu only once; if the search item is already present, a repeat call
    // would otherwise add a second item and a second helper.
    if (menu.findItem(R.id.searchBoardsItem) == null) {
      inflater.inflate(R.menu.fragment_search_board, menu);
      initSearchItem(menu);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View fragmentView = inflater.inflate(R.layout.fragment_search_board, container, false);

    this.boardListView = (RecyclerView) fragmentView.findViewById(R.id.boardCategoryListView);
    this.progressWheel = fragmentView.findViewById(R.id.progressWheel);

    BoardListAdapter.OnBoardClickListener onBoardClickListener = (holder, position) -> {
      ForumBoard forumBoard = holder.getBoard();
      startActivity(new ArticleListActivity.CreateIntent(getActivity(), forumBoard.getForumBoardDto(), IAnalyticsService.ForumBoardFrom.search));
    };
    boardListAdapter = new BoardListAdapter(onBoardClickListener);
    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
    boardListView.setLayoutManager(linearLayoutManager);
    boardListView.setAdapter(boardListAdapter);

    // Requested after the views exist, since callbacks started from the menu's search touch
    // boardListView and progressWheel.
    setHasOptionsMenu(true);

    return fragmentView;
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
    // INVISIBLE rather than GONE keeps the list's space in the layout while the wheel shows.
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
    boardListAdapter.reset(Collections.emptyList());
  }

  private MatrixCursor suggestionCursor;
}
