/*
 * Chat group list that adds a search box to the action bar and filters the list by title as the
 * user types. The menu is inflated in onCreateOptionsMenu. The search item is wired and expanded
 * in onPrepareOptionsMenu, which runs again whenever the menu is invalidated, as onRefreshed does
 * after data loads. Collapsing the search item clears the query and closes the screen.
 */
package com.obtazo.nemo.chat.widget;

import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.obtazo.nemo.R;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.util.NemoUIs;

import java.util.List;

public class ChatGroupSearchFragment extends ChatGroupListFragment implements SearchView.OnQueryTextListener {

    private SearchView searchView;
    private String hint = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, neither onCreateOptionsMenu nor onPrepareOptionsMenu is called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        initSearchItem(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_friend_list, menu);
    }

    private void initSearchItem(Menu menu) {
        MenuItem mainSearchItem = menu.findItem(R.id.searchItem);
        // Wiring is skipped when the inflated menu has no searchItem.
        if (mainSearchItem != null) {
            searchView = (SearchView) MenuItemCompat.getActionView(mainSearchItem);
            searchView.setOnQueryTextListener(this);
            NemoUIs.formatSearchView(searchView, R.string.search_chat_rooms_placeholder);

            MenuItemCompat.setOnActionExpandListener(mainSearchItem,
                    new MenuItemCompat.OnActionExpandListener() {
                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem item) {
                            // The query is cleared without submitting it (false) before the screen
                            // closes.
                            searchView.setQuery("", false);
                            close();
                            return true;    //Return true to collapse action view
                        }

                        @Override
                        public boolean onMenuItemActionExpand(MenuItem item) {
                            return true;    //Return true to expand action view
                        }
                    });

            // The search box is expanded in code, so it opens as soon as the menu is prepared.
            MenuItemCompat.expandActionView(mainSearchItem);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        NemoUIs.hideKeyboard(getActivity(), searchView.getWindowToken());
        // Returning false leaves SearchView to run its default submit behaviour after the keyboard
        // is hidden.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String keyword) {
        // The list is refiltered on every change, including when the text is cleared to an empty
        // string.
        filterChatGroups(keyword);
        return false;
    }

    private void filterChatGroups(String keyword) {
        chatGroupListAdapter.filterByTitle(keyword);
    }

    protected boolean hasActionbarPadding() {
        return false;
    }

    protected void onRefreshed(List<ChatGroup> data) {
        hint = getString(R.string.search_chat_rooms_placeholder);
        // Invalidating the menu makes onPrepareOptionsMenu run again, which rewires and re-expands
        // the search view.
        ActivityCompat.invalidateOptionsMenu(getActivity());
    }
}
