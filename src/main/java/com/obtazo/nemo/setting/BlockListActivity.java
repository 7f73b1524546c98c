/*
 * Shows the accounts the user has blocked and lets them unblock one from a tap menu. On each
 * logged-in resume it registers a broadcast receiver, rebuilds the list adapter from the friend
 * manager, and wires item clicks to a two-choice dialog. Unblocking goes through the friend daemon
 * within the activity session and reports with a toast, while the list itself refreshes only when
 * a FRIEND_EVENT broadcast carrying UNBLOCKED arrives.
 */
package com.obtazo.nemo.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import com.obtazo.nemo.BaseActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.friend.FriendListAdapter;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.friend.model.FriendEvent;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;

public class BlockListActivity extends BaseActivity {

	private FriendListAdapter friendListAdapter;
	/**
	 * Guards unregisterReceiver so onDestroy does not unregister a receiver that was never
	 * registered, which Android rejects with an IllegalArgumentException.
	 */
	private boolean isReceiverRegistered;

	@Override
	protected void onDestroy() {
		this.unregistReceivers();
		super.onDestroy();
	}

	@Override
	protected void onLoggedInCreate(Bundle savedInstanceState) {
		getSupportActionBar().setTitle(R.string.block_list_title);
		setContentView(R.layout.activity_block_list);
	}

	@Override
	protected void onLoggedInResume() {
		super.onLoggedInResume();
		this.registReceivers();

		ListView blockedMemberListView = (ListView) findViewById(R.id.blockedMemberListView);
		friendListAdapter = new FriendListAdapter(this, ImageLoader.createImageLoader(this), null);
		friendListAdapter.reset(NemoManagers.friendManager.listBlockedFriends());
		blockedMemberListView.setAdapter(friendListAdapter);

		blockedMemberListView.setOnItemClickListener((parent, view, position, id) -> {
			final Account friend = (Account) parent.getItemAtPosition(position);
			String[] items = new String[] {
					String.format(getText(R.string.unblock_friend_title).toString(), friend.getScreenName()),
					String.format(getText(R.string.cancel).toString(), friend.getScreenName()) };
			CustomAlertDialogBuilder.create(this).setItems(items, (di, which) -> {
				// Only index 0, the unblock entry, acts; the cancel entry at index 1 falls to
				// default and does nothing.
				switch (which) {
				case 0:
					this.unblockFriend(friend);
					break;
				default:
					break;
				}
			}).show();
		});

	}

	private void registReceivers() {
		this.isReceiverRegistered = true;

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.obtazo.nemo.friend.model.FRIEND_EVENT");
		registerReceiver(receiver, intentFilter);
	}

	private void unblockFriend(Account friend) {
		// The success toast does not touch the list; the refresh comes from the UNBLOCKED
		// broadcast handled by receiver.
		addToSession(NemoManagers.friendDaemon.unblockAccount(friend)).consume((v) -> {
			Toast.makeText(this, String.format(getString(R.string.unblock_friend_success), friend.getScreenName()),
					Toast.LENGTH_SHORT).show();
		}).consumeError(Exception.class, (e) -> {
			Toast.makeText(this, R.string.error_please_try_later, Toast.LENGTH_SHORT).show();
		});
	}

	private void unregistReceivers() {
		if (this.isReceiverRegistered) {
			unregisterReceiver(receiver);
			isReceiverRegistered = false;
		}
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.obtazo.nemo.friend.model.FRIEND_EVENT".equals(action)) {
				// Only intents with the matching action are inspected, and the event code is read
				// back as a serializable extra.
				FriendEvent event = (FriendEvent) intent
						.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");

				// refresh the list once a friend has been unblocked
				if (FriendEvent.UNBLOCKED == event) {
					friendListAdapter.reset(NemoManagers.friendManager.listBlockedFriends());
				}

			}
		}
	};

}
