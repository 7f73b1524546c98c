/*
 * Shows the user's multi-person chat groups in a list and opens the chat screen for the group that
 * is tapped. The activity only names the fragment class and asks for an image loader. The fragment
 * builds the RecyclerView and hands the groups from chatGroupManager.listMultiChatGroups() to
 * adapter.reset. It also listens to the search view's query, so every text change goes to
 * adapter.filter. The search item is expanded as soon as the menu is created, and collapsing it
 * clears the query and calls close().
 */
package com.obtazo.nemo.friend;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.SingleFragmentActivity;
import com.obtazo.nemo.chat.ChattingActivity;
import com.obtazo.nemo.group.model.ChatGroup;

public class MultiChatGroupListActivity extends SingleFragmentActivity {

  @Override
  public boolean hasImageLoader() {
    return true;
  }

  @Override
  protected Class<? extends BaseFragment> getFragment() {
    return MultiChatGroupFragment.class;
  }

  public static class MultiChatGroupFragment extends BaseFragment implements SearchView.OnQueryTextListener{
    private ChatGroupRecyclerAdapter adapter;
    private SearchView searchView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_multi_chat_group_list, container, false);

      RecyclerView chatGroupRecyclerView = (RecyclerView) view.findViewById(R.id.chatGroupRecyclerView);
      // With a view cache size of 0, rows scrolled off screen go straight to the shared pool, so
      // every row is bound again when it comes back.
      chatGroupRecyclerView.setItemViewCacheSize(0);
      chatGroupRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

      adapter = new ChatGroupRecyclerAdapter(getImageLoader(), new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // This relies on the adapter storing each row's ChatGroup as the tag of the clicked
          // view.
          ChatGroup chatGroup = (ChatGroup) v.getTag();
          Intent intent = new ChattingActivity.CreateIntent(getActivity(), chatGroup.getTopic());
          // If a ChattingActivity is already in the task, the activities above it are finished and
          // it is reused instead of being stacked again.
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(intent);
        }
      });
      chatGroupRecyclerView.setAdapter(adapter);
      
      // Without this call onCreateOptionsMenu is never invoked, so no search item would appear.
      setHasOptionsMenu(true);

      // The manager's result is bound to this fragment's session and then passed to adapter.reset,
      // which fills the list.
      addToSession(NemoManagers.chatGroupManager.listMultiChatGroups()).consume(adapter::reset);

    return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      super.onCreateOptionsMenu(menu, inflater);
      // The check keeps repeated menu creation from adding a second copy of the items and
      // registering the listeners again.
      if (menu.findItem(R.id.searchItem) == null) {
        inflater.inflate(R.menu.fragment_multi_chat_group_list, menu);
        initSearchItem(menu);
      }
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
      // Returning false leaves submit to the SearchView's default handling, because filtering
      // already happens on each change.
      return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
      adapter.filter(s);
      return true;
    }

    private void initSearchItem(Menu menu) {

      MenuItem mainSearchItem = menu.findItem(R.id.searchItem);
      if (mainSearchItem != null) {
        searchView = (SearchView) MenuItemCompat.getActionView(mainSearchItem);
        searchView.setOnQueryTextListener(this);
        MenuItemCompat.setOnActionExpandListener(mainSearchItem, new MenuItemCompat.OnActionExpandListener() {
          @Override
          public boolean onMenuItemActionCollapse(MenuItem menuItem) {
            // Setting the text to empty fires onQueryTextChange with "", so the adapter's filter
            // is cleared before close() runs.
            searchView.setQuery("", false);
            close();
            return true;
          }

          @Override
          public boolean onMenuItemActionExpand(MenuItem menuItem) {
            return true;
          }
        });
        // The search field is open from the start, so a collapse (such as leaving search) also
        // ends the screen through close().
        MenuItemCompat.expandActionView(mainSearchItem);
      }

    }

  }
}
