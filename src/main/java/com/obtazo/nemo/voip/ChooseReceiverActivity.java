/*
 * Lets the user pick the receiver of a call from the accounts passed in the intent: only friends
 * are listed, and tapping one starts DialActivity with "choose_receiver" as the origin and closes
 * this screen.
 */
package com.obtazo.nemo.voip;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obtazo.nemo.BaseActivity;
import com.obtazo.nemo.R;
import com.obtazo.nemo.friend.FriendListAdapter;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ChooseReceiverActivity extends BaseActivity {
	public static class CreateIntent extends Intent {
		public static List<Account> getReceivers(Intent intent) {
			@SuppressWarnings("unchecked")
			List<Account> receivers = (List<Account>) intent.getSerializableExtra("receivers");
			return receivers;
		}

		public CreateIntent(Context context, List<Account> receivers) {
			super(context, CreateIntent.class.getEnclosingClass());
			// Copied into an ArrayList so the extra is Serializable whatever list type the caller
			// passed.
			putExtra("receivers", new ArrayList<Account>(receivers));
		}
	}

	private FriendListAdapter friendListAdapter;

	@Override
	protected void onLoggedInCreate(Bundle savedInstanceState) {
		getSupportActionBar().setTitle(R.string.voip_choose_receiver_title);
		setContentView(R.layout.activity_choose_receiver);
		List<Account> friends = new ArrayList<Account>();
		// Accounts that are not friends are dropped; if none remain, the list shows empty.
		for (Account account : CreateIntent.getReceivers(getIntent())) {
			if (account.isFriend()) {
				friends.add(account);
			}
		}
		ListView memberListView = (ListView) findViewById(R.id.memberListView);
		friendListAdapter = new FriendListAdapter(this, ImageLoader.createImageLoader(this), null);
		friendListAdapter.reset(friends);
		memberListView.setAdapter(friendListAdapter);
		memberListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter is filled with Account objects by reset above, so the item can be
				// cast.
				Account friend = (Account) parent.getItemAtPosition(position);
				startActivity(new DialActivity.CreateIntent(ChooseReceiverActivity.this, friend, "choose_receiver"));
				// Finishing keeps the chooser from staying beneath the call screen.
				finish();
			}
		});
	}
}
