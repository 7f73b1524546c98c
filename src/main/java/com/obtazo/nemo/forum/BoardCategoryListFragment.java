/*
 * Lists board categories and lets the user search boards by name. Two lists share the screen: a
 * ListView bound to the category adapter, and a RecyclerView of search results, with a progress
 * bar shown while a search runs. A query submitted from the action-bar SearchView starts one
 * RpcAsyncTask at a time, and a successful search swaps in the board list. Collapsing the search
 * item, or hiding the legacy search bar, cancels any running search and shows the categories
 * again. Tapping a category or a found board opens the matching activity.
 */
package com.obtazo.nemo.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.forum.model.board.ForumBoard;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.forum.BoardCategory;
import com.obtazo.nemo.util.RpcAsyncTask;
import com.obtazo.nemo.widget.SearchBarWidget;

import java.util.List;

public class BoardCategoryListFragment extends BaseFragment implements SearchView.OnQueryTextListener {

  private static final int BOARD_PAGE_SIZE = 30;

  private ProgressBar loadingProgressBar;
  private ListView listView;
  private RecyclerView boardListView;
  private BoardListAdapter boardListAdapter;
  private BoardCategoryListAdapter categoryAdapter;

  private SearchBarWidget searchBarWidget;
  private SearchView searchView;

  /**
   * Non-null only while a search runs. It blocks a second search from starting and is cleared when
   * the search finishes or when the view returns to categories.
   */
  private RpcAsyncTask<Void, Void, List<ForumBoard>> searchTask;

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Inflates the menu only when the search item is not already present, so repeated calls don't
    // add a second copy.
    if (null == menu.findItem(R.id.searchBoardsItem)) {
      inflater.inflate(R.menu.fragment_board_category_list, menu);
      initSearchItem(menu);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_board_category_list, container, false);
    loadingProgressBar = (ProgressBar) view.findViewById(R.id.loadingProgressBar);

    searchBarWidget = (SearchBarWidget) view.findViewById(R.id.searchBoardWidget);
    searchBarWidget.init(R.string.board_search_placeholder, this);

    listView = (ListView) view.findViewById(R.id.boardCategoryListView);
    boardListView = (RecyclerView) view.findViewById(R.id.boardListView);
    boardListView.setLayoutManager(new LinearLayoutManager(getActivity()));

    // Tapping a search result opens that board's article list, recorded as reached from search.
    boardListAdapter = new BoardListAdapter((holder, position) -> startActivity(new ArticleListActivity.CreateIntent(getActivity(),
        boardListAdapter.getItem(position).getForumBoardDto(), IAnalyticsService.ForumBoardFrom.search)));
    boardListView.setAdapter(boardListAdapter);
    categoryAdapter = new BoardCategoryListAdapter();

    // The fragment starts in category mode, and setHasOptionsMenu makes the framework call
    // onCreateOptionsMenu.
    switchToCategoryAdapter();
    setHasOptionsMenu(true);
    return view;
  }

  @Override
  public void onDestroy() {
    // Cancels any running search so it doesn't finish after the fragment is gone.
    if (null != searchTask) {
      searchTask.cancel(true);
    }
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Hiding the legacy search bar also returns to the categories, while showing it leaves the
    // current list as it is.
    if (item.getItemId() == R.id.legacySearchBoardsItem) {
      if (searchBarWidget.getVisibility() == View.VISIBLE) {
        searchBarWidget.setVisibility(View.GONE);
        switchToCategoryAdapter();
      } else {
        searchBarWidget.setVisibility(View.VISIBLE);
      }
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onQueryTextChange(String query) {
    // Typing starts no search; a search runs only on submit.
    return false;
  }

  @Override
  public boolean onQueryTextSubmit(final String query) {
    // A submit made while a search is running is ignored, and the final query is captured for the
    // background call.
    if (null == searchTask) {
      searchTask = new RpcAsyncTask<Void, Void, List<ForumBoard>>(getActivity()) {

        @Override
        protected List<ForumBoard> doInBackground(Void... params) throws AsyncException, DomainException {
          return NemoManagers.forumDaemon.searchBoard(query);
        }

        @Override
        protected void onPreExecute() {
          // Detaches the categories and hides both lists, so only the progress bar shows while the
          // search runs.
          listView.setAdapter(null);
          listView.setOnItemClickListener(null);
          listView.setVisibility(View.GONE);
          boardListView.setVisibility(View.GONE);
          loadingProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void postExecute() {
          // If the board list is not showing, the category adapter and its click handler are bound
          // again, so the ListView isn't left with no adapter.
          if (boardListView.getVisibility() != View.VISIBLE) {
            bindCategoryAdapter();
          }
          listView.setVisibility(View.VISIBLE);
          loadingProgressBar.setVisibility(View.GONE);
          searchTask = null;
        }

        @Override
        protected void postExecuteSuccess(List<ForumBoard> result) {
          switchToBoardList(result);
        }
      };
      searchTask.execute();
    }
    // Returns false, so the SearchView's default handling of a submit still runs.
    return false;
  }

  private void initSearchItem(Menu menu) {

    MenuItem mainSearchFriendsItem = menu.findItem(R.id.searchBoardsItem);
    if (mainSearchFriendsItem != null) {
      searchView = (SearchView) mainSearchFriendsItem.getActionView();
      searchView.setQueryHint(getString(R.string.board_search_placeholder));
      searchView.setOnQueryTextListener(this);

      MenuItemCompat.setOnActionExpandListener(mainSearchFriendsItem, new MenuItemCompat.OnActionExpandListener() {
        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
          return true;
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
          // Clears the query without submitting it, then shows the categories again.
          searchView.setQuery("", false);
          switchToCategoryAdapter();
          return true;
        }
      });
    }
  }

  private void switchToBoardList(List<ForumBoard> boards) {
    boardListAdapter.reset(boards);
    listView.setVisibility(View.GONE);
    boardListView.setVisibility(View.VISIBLE);
  }

  private void switchToCategoryAdapter() {
    // Cancels and drops any running search, so the categories shown next are not replaced by its
    // result and a new search can start.
    if (null != searchTask) {
      searchTask.cancel(true);
      searchTask = null;
    }

    listView.setVisibility(View.VISIBLE);
    boardListView.setVisibility(View.GONE);
    loadingProgressBar.setVisibility(View.GONE);

    bindCategoryAdapter();
  }

  private void bindCategoryAdapter() {
    listView.setAdapter(categoryAdapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BoardCategory category = (BoardCategory) parent.getAdapter().getItem(position);
        AnalyticsServices.getInstance().onForumCategorySelect(category);
        // The category travels as its enum name, which BoardListByCategoryActivity parses back
        // with valueOf.
        startActivity(new BoardListByCategoryActivity.CreateIntent(getActivity(), category.name()));
      }
    });
  }

}
