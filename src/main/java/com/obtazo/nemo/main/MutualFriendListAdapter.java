/*
 * Reuses the chat group member list adapter for mutual friends, changing only each row's
 * background so that the final row gets its own drawable.
 */
package com.obtazo.nemo.main;

import android.content.Context;
import android.view.View;

import com.obtazo.nemo.R;
import com.obtazo.nemo.friend.ChatGroupMemberListAdapter;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.util.ImageLoader;

import java.util.List;

public class MutualFriendListAdapter extends ChatGroupMemberListAdapter {

	public MutualFriendListAdapter(Context context, ImageLoader iconLoader, List<Account> friendList, int itemLayoutId) {
		super(context, iconLoader, friendList, itemLayoutId);
	}

	@Override
	protected void updateView(Account friend, BaseViewHolder viewHolder, View convertView) {
		super.updateView(friend, viewHolder, convertView);
		// The row position comes from indexOf, which returns the first list entry equal to friend.
		// In a three-friend list, the entry at index 2 gets the last-row background.
		if (friendList.indexOf(friend) == (friendList.size() - 1)) {
			convertView.setBackgroundResource(R.drawable.bg_item_mutual_friend_last_row);
		} else {
			convertView.setBackgroundResource(R.drawable.bg_item_mutual_friend);
		}
	}

}
