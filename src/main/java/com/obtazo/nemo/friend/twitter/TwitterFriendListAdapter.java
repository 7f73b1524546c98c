/*
 * Binds a caller-owned list of TwitterFriend to item_friend rows; the adapter keeps that same list
 * object and edits it in place, so the caller sees removals and resets.
 */
package com.obtazo.nemo.friend.twitter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obtazo.nemo.R;
import com.obtazo.nemo.friend.FriendItemViewHolder;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.urlimage.UrlFileType;
import com.obtazo.nemo.util.urlimage.UrlLoadableImage;

import java.util.List;

/**
 * Rows of Twitter friends: icon, name, and "add" for those with an account of the app or
 * "invite" for the others. Keeps and changes the list it is given.
 */
public class TwitterFriendListAdapter extends BaseAdapter {

	private static final int ICON_SIZE_DP = 48;

	private final Context context;
	private final ImageLoader iconLoader;
	private final LayoutInflater inflater;
	private final List<TwitterFriend> twitterFriendList;

	public TwitterFriendListAdapter(Context context, ImageLoader iconLoader, List<TwitterFriend> twitterFriendList) {
		this.context = context;
		this.iconLoader = iconLoader;
		this.inflater = LayoutInflater.from(context);
		this.twitterFriendList = twitterFriendList;
	}

	@Override
	public int getCount() {
		return twitterFriendList.size();
	}

	@Override
	public TwitterFriend getItem(int position) {
		return twitterFriendList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift after a removal.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FriendItemViewHolder viewHolder;
		// Rows are inflated once and then recycled, with their FriendItemViewHolder kept in the
		// tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_friend, parent, false);
			viewHolder = new FriendItemViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (FriendItemViewHolder) convertView.getTag();
		}

		TwitterFriend friend = getItem(position);
		viewHolder.setName(friend.getName());
		if (friend.isConnectedToTwitter()) {
			viewHolder.setFriendState(context.getText(R.string.popup_add_to_friend));
		} else {
			viewHolder.setFriendState(context.getText(R.string.invite));
		}
		// The profile image URL must be set, or toString throws; icons are requested at a fixed 48
		// by 48 dp.
		viewHolder.setIcon(iconLoader, UrlLoadableImage.createFixedSize(friend.getProfileImageUrl().toString(),
				UrlFileType.FORUM_TEMP_IMAGES, ICON_SIZE_DP, ICON_SIZE_DP));
		return convertView;
	}

	/**
	 * Removes the first friend whose account has the given uid.
	 */
	public void removeFriend(String uid) {
		for (TwitterFriend friend : twitterFriendList) {
			if (friend.isSameCubieAccount(uid)) {
				// Removing inside the for-each works only because the loop breaks right away;
				// continuing would make the iterator of a list such as ArrayList throw
				// ConcurrentModificationException on the next step.
				twitterFriendList.remove(friend);
				notifyDataSetChanged();
				break;
			}
		}
	}

	public void reset(List<TwitterFriend> friends) {
		// When handed its own list, clearing it would also empty the source, so the copy is
		// skipped and only a redraw is asked for.
		if (friends != twitterFriendList) {
			twitterFriendList.clear();
			twitterFriendList.addAll(friends);
		}
		notifyDataSetChanged();
	}
}
