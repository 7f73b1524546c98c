/*
 * Shows the board part of a forum search as a list, where tapping a row opens that board's article
 * list marked as reached from search. Each successful search replaces the rows with the view
 * model's boards, and an empty result clears them.
 */
package com.obtazo.nemo.forum;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;

import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.forum.model.board.ForumBoard;

import java.util.Collections;

public class SearchForumBoardFragment extends AbstractSearchFragment<SearchForumVM> {
    private BoardListAdapter boardListAdapter;

    @Override
    protected void initSearchItem(Menu menu) { }

    @Override
    protected AbstractSearchViewHelper<?, SearchForumVM> getSearchViewHelper(SearchView searchView, AbstractSearchViewHelper.SearchResultView<SearchForumVM> parent) {
        return null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) { }

    @Override
    protected RecyclerView.Adapter getAdapter() {
        // The adapter is kept in a field because searchDataSuccess and searchDataEmpty reset it
        // later, so both rely on getAdapter having run first.
        boardListAdapter = new BoardListAdapter((holder, position) -> {
            ForumBoard board = holder.getBoard();
            startActivity(new ArticleListActivity.CreateIntent(getActivity(), board.getForumBoardDto(), IAnalyticsService.ForumBoardFrom.search));
        });
        return boardListAdapter;
    }

    @Override
    protected void searchDataSuccess(SearchForumVM vm) {
        boardListAdapter.reset(vm.getBoards());
    }

    @Override
    protected void searchDataEmpty() {
        // Clearing with an empty list removes boards left over from the previous query.
        boardListAdapter.reset(Collections.emptyList());
    }

    @Override
    protected boolean hasOptionMenu() {
        return false;
    }
}
