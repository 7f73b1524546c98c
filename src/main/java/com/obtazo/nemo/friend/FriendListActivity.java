/*
 * Shows the signed-in user's friends in a searchable list that is hosted as a single fragment, and
 * opens a friend's timeline when a row is tapped. A caller builds a CreateIntent carrying a
 * ListFriendState. The fragment reads that state from its arguments and loads visible friends
 * through the friend manager; for PENDING it keeps only accounts waiting for confirmation. The
 * loaded list goes into a FriendRecyclerAdapter, and the search action view filters it on every
 * keystroke. A broadcast receiver reloads the list whenever a friend event arrives.
 */
package com.obtazo.nemo.friend;

import android.content.BroadcastReceiver;
import android.content.Context;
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

import com.obtazo.future.IFuture;
import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.SingleFragmentActivity;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.friend.model.FriendEvent;
import com.obtazo.nemo.timeline.TimelineActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FriendListActivity extends SingleFragmentActivity {

	@Override
	protected int getTitleId() {
		return R.string.action_item_search;
	}
	
	@Override
	protected void onLoggedInCreate(Bundle savedInstanceState) {
		super.onLoggedInCreate(savedInstanceState);
	}

	@Override
	protected Class<? extends BaseFragment> getFragment() {
		return FriendListFragment.class;
	}

	/**
	 * Which friends the list shows: ALL visible ones, or the PENDING requests waiting for my
	 * confirmation.
	 */
	public enum ListFriendState {
		ALL, PENDING
	}

	public static class CreateIntent extends Intent {
		/**
		 * Key under which the state is stored as a Serializable extra; getState reads the same
		 * key.
		 */
		private static final String LIST_FRIEND_STATE = "LIST_FRIEND_STATE";

		public CreateIntent(Context context, ListFriendState state) {
			super(context, FriendListActivity.class);
			putExtra(LIST_FRIEND_STATE, state);
		}

		/**
		 * Falls back to ALL when the bundle is null or holds no state, so a fragment started
		 * without this intent shows every visible friend.
		 */
		static ListFriendState getState(Bundle bundle) {
			ListFriendState state = bundle == null ? null : (ListFriendState) bundle.getSerializable(LIST_FRIEND_STATE);
			return state == null ? ListFriendState.ALL : state;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        // The home/up button simply closes the activity rather than navigating to a parent screen.
        case android.R.id.home:
    		finish();
            return true;
		default:
			return super.onOptionsItemSelected(item);
        }
	}

	public static class FriendListFragment extends BaseFragment implements SearchView.OnQueryTextListener{
		/**
		 * Created in onCreateView; update and the search callbacks assume it already exists.
		 */
		private FriendRecyclerAdapter adapter;
		private SearchView searchView;
		
		/**
		 * Reloads with the same query that onCreateView uses and is called from the broadcast
		 * receiver. reset replaces the adapter's data and drops any filter the adapter was
		 * showing.
		 */
		public void update(){
			addToSession(listFriendsAsync()).consume(adapter::reset);
		}

		private IFuture<List<Account>> listFriendsAsync() {
			IFuture<List<Account>> friends = NemoManagers.friendManager.listVisibleFriendsAsync();
			// Every state other than PENDING, including the default ALL, returns the unfiltered
			// future.
			if (CreateIntent.getState(getArguments()) != ListFriendState.PENDING) {
				return friends;
			}
			// Keeps only WAIT_CONFIRM accounts; for accounts in states NONE, WAIT_CONFIRM and
			// WAIT_ACCEPT, only the second survives.
			return friends.map(accounts -> {
				List<Account> pending = new ArrayList<>();
				for (Account account : accounts) {
					if (account.getFriendState() == Account.FriendState.WAIT_CONFIRM) {
						pending.add(account);
					}
				}
				return pending;
			});
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.fragment_friend_list, container, false);
			RecyclerView friendRecyclerView = (RecyclerView)view.findViewById(R.id.friendRecyclerView);
			// With no view cache, every row that scrolls back in is rebound through
			// onBindViewHolder.
			friendRecyclerView.setItemViewCacheSize(0);
	        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
	        friendRecyclerView.setLayoutManager(linearLayoutManager);
			adapter = new FriendRecyclerAdapter(v -> {
				// The tag is the Account that FriendRecyclerAdapter.onBindViewHolder stored on the
				// row.
				Account friend = (Account)v.getTag();
				AnalyticsServices.getInstance().enterTimeline(IAnalyticsService.EnterTimelineFrom.my_pals);
				
				startActivity(TimelineActivity.createIntent(getActivity(), friend.getId(), IAnalyticsService.InviteFriendFrom.my_pals));
			});

			friendRecyclerView.setAdapter(adapter);
			// Enables the options menu so that onCreateOptionsMenu runs and adds the search item.
			setHasOptionsMenu(true);
			addToSession(listFriendsAsync()).consume(adapter::reset);
			return view;
		}
		
		
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			super.onCreateOptionsMenu(menu, inflater);		
			// Inflating only when searchItem is absent keeps repeated menu creation from adding a
			// second search item.
			if (menu.findItem(R.id.searchItem) == null) {
				inflater.inflate(R.menu.fragment_friend_list, menu);
				initSearchItem(menu);
			}
		}
		
		private void initSearchItem(Menu menu) {
			MenuItem mainSearchItem = menu.findItem(R.id.searchItem);
			if (null != mainSearchItem) {
				searchView = (SearchView) MenuItemCompat.getActionView(mainSearchItem);
				searchView.setOnQueryTextListener(this);
				
				MenuItemCompat.setOnActionExpandListener(mainSearchItem, new MenuItemCompat.OnActionExpandListener() {
					public boolean onMenuItemActionCollapse(MenuItem item) {
						// Clears the search text before close() when the search view collapses.
						searchView.setQuery("", false);
						close();
						return true;
					}
	
					public boolean onMenuItemActionExpand(MenuItem item) {
						return true;
					}
				});
				
				// Expanded at once so the search field is already open when the screen appears.
				MenuItemCompat.expandActionView(mainSearchItem);
			}
		}

		@Override
		public boolean onQueryTextSubmit(String query) {
			// Returning false leaves submit handling to SearchView; filtering already happens on
			// each text change.
			return false;
		}

		@Override
		public boolean onQueryTextChange(String newText) {
			// Refilters on every change; a blank query restores the full list.
			adapter.filter(newText);
			return true;
		}
		
		// reloads the friend list whenever a friend event is broadcast
		private BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (StringUtils.equals(intent.getAction(), "com.obtazo.nemo.friend.model.FRIEND_EVENT")) {
					FriendEvent event = (FriendEvent) intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
					// Every case, including default, falls through to update(), so any FriendEvent
					// reloads the list.
					switch (event) {
					case ADD:
					case DELETE:
					case IMPORT:
					case BLOCKED:
					case UNBLOCKED:
					default:
						update();
						break;
					}
				} 
			}
		};
		
		@Override
		protected BroadcastReceiver getBroadcastReceiver() {
			return receiver;
		}
	
		@Override
		protected List<String> getIntentFilterActions() {
			// Must match the action string the receiver compares against, or events are never
			// delivered.
			return Arrays.asList("com.obtazo.nemo.friend.model.FRIEND_EVENT");
		}
	}

}
