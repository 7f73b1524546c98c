/*
 * Lets the user pick friends to add to an existing chat group named by the TOPIC extra, while the
 * MEMBERS extra gives its current member count. The adapter caps new selections so that members,
 * self and picks stay within 200, and the title shows the running total. A search keyword narrows
 * the list to selectable friends whose names match. Confirming adds each picked account through
 * the chat group manager in the background, then closes with RESULT_OK, or stays open with
 * RESULT_CANCELED on failure.
 */
package com.obtazo.nemo.chat;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.obtazo.nemo.BaseActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.friend.MultipleSelectFriendListAdapter;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.RpcAsyncTask;
import com.obtazo.util.StringLean;

import java.util.ArrayList;
import java.util.List;

public class AddMemberToExistGroupActivity extends BaseActivity implements SearchView.OnQueryTextListener {

	public static final String KEY_MEMBERS = "MEMBERS";
	public static final String KEY_TOPIC = "TOPIC";

	private MenuItem mainSearchItem;
	private SearchView searchView;
	private String searchFriendKeyword;
	private MultipleSelectFriendListAdapter friendListAdapter;
	/**
	 * Existing member count plus one for the current user.
	 */
	private int alreadySelectedIncludeSelf;
	private ListView selectMemberListView;

	private String topic;

	/**
	 * Keeps the order of selectableFriends and relies on Account.equals through contains, testing
	 * each friend against the whole search list.
	 */
	public List<Account> intersection(List<Account> selectableFriends, List<Account> searchResults) {
		List<Account> intersectionList = new ArrayList<Account>();
		for (Account account : selectableFriends) {
			if (searchResults.contains(account)) {
				intersectionList.add(account);
			}
		}
		return intersectionList;
	}

	/**
	 * A blank keyword shows every selectable friend; otherwise name matches are narrowed to those
	 * still selectable for this topic.
	 */
	private void loadListItem() {
		List<Account> data = NemoManagers.friendManager.listSelectableFriends(topic);
		if (StringLean.isBlank(searchFriendKeyword)) {
			friendListAdapter.reset(data);
		} else {
			List<Account> searchResultList = NemoManagers.friendManager.findFriendsByName(searchFriendKeyword);
			friendListAdapter.resetWithSearchKey(intersection(data, searchResultList), searchFriendKeyword);
		}
	}

	@Override
	protected void onLoggedInCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_add_member_to_exist_group);

		// A missing MEMBERS extra counts as 0, giving 1 for self alone.
		alreadySelectedIncludeSelf = getIntent().getIntExtra(KEY_MEMBERS, 0) + 1;
		topic = getIntent().getStringExtra(KEY_TOPIC);
		// Without a topic the activity finishes before any view or adapter is set up.
		if (topic == null) {
			finish();
		} else {

			// at most 200 members per group, self included
			friendListAdapter = new MultipleSelectFriendListAdapter(this, ImageLoader.createImageLoader(this),
					new ArrayList<Account>(), 200 - alreadySelectedIncludeSelf);
			// Each check or uncheck refreshes the title count.
			friendListAdapter.setFriendCheckedListener(new MultipleSelectFriendListAdapter.OnFriendCheckedListener() {
				@Override
				public void onFriendChecked() {
					updateTitle();
				}
			});

			updateTitle();

			selectMemberListView = (ListView) findViewById(R.id.addMemberToExistGroupListView);
			selectMemberListView.setAdapter(friendListAdapter);

			Button confirmAddMemberBtn = (Button) findViewById(R.id.confirmAddMemberBtn);
			confirmAddMemberBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final List<String> selectedMemberIds = friendListAdapter.getSelectedMemberIds();
					// Pressing confirm with nothing selected does nothing.
					if (selectedMemberIds.size() != 0) {
						new RpcAsyncTask<Void, Void, Void>(AddMemberToExistGroupActivity.this) {

							@Override
							protected void onPreExecute() {
								// The dialog with id 4 is removed again in postExecute.
								showDialog(4);
							}

							@Override
							protected Void doInBackground(Void... params) throws AsyncException {
								List<Account> selectedMemberAccounts = NemoManagers.friendManager.listFriendsByUids(selectedMemberIds);
								// One addMember call per account; if one throws AsyncException,
								// accounts already added stay added.
								for (Account newMemberAccount : selectedMemberAccounts) {
									NemoManagers.chatGroupManager.addMember(topic, newMemberAccount);
								}
								return null;
							}

							@Override
							protected void postExecuteSuccess(Void result) {
								setResult(RESULT_OK);
								finish();
							}

							@Override
							protected void postExecuteFail(AsyncException e) {
								// The activity is not finished here, so the user can retry.
								setResult(RESULT_CANCELED);
							}

							@Override
							protected void postExecute() {
								removeDialog(4);
							}

						}.execute();
					}
				}
			});

			selectMemberListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Checked state is toggled by list position, so it follows the adapter's
					// current, possibly filtered, contents.
					friendListAdapter.toggleChecked(position);
				}
			});
		}

	}

	@Override
	public boolean onLoggedInCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.activity_add_member_to_exist_group, menu);

		mainSearchItem = menu.findItem(R.id.mainSearchItem);
		searchView = (SearchView) MenuItemCompat.getActionView(mainSearchItem);
		NemoUIs.formatSearchView(searchView, R.string.username_or_nickname_hint);
		searchView.setOnQueryTextListener(this);
		// Both callbacks return true, so the search item expands and collapses as usual.
		MenuItemCompat.setOnActionExpandListener(mainSearchItem, new MenuItemCompat.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				return true;
			}
		});

		return true;
	}

	@Override
	protected void onLoggedInResume() {
		super.onLoggedInResume();
		List<Account> data = NemoManagers.friendManager.listSelectableFriends(topic);

		// With nothing left to add, shows a toast and finishes; otherwise refills the unfiltered
		// list without applying the current keyword.
		if (data.size() == 0) {
			Toast.makeText(this, getText(R.string.no_selectable_friend), Toast.LENGTH_SHORT).show();
			finish();
		} else {
			friendListAdapter.reset(data);
		}
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		searchFriendKeyword = newText;
		// Every keystroke reloads the list with the new keyword.
		loadListItem();
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		NemoUIs.hideKeyboard(this, searchView.getWindowToken());
		return false;
	}

	private void updateTitle() {
		// Total shown is members plus self plus picks, e.g. MEMBERS 5 with 2 picked gives 8
		// against the limit of 200.
		getSupportActionBar().setTitle(
				String.format(getText(R.string.add_member_label).toString(), alreadySelectedIncludeSelf + friendListAdapter.getSelectedCount(),
						200));
	}

}
