/*
 * List adapter that draws each Facebook friend as a row with name, icon and an action label. The
 * label depends on whether the friend has a linked account. It works on its own list instance:
 * reset replaces the contents wholesale, and removeFriend drops one entry, each followed by a
 * redraw.
 */
package com.obtazo.nemo.friend.facebook;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obtazo.nemo.R;
import com.obtazo.nemo.friend.FriendItemViewHolder;
import com.obtazo.nemo.util.ImageLoader;

import java.util.List;

public class FacebookFriendListAdapter extends BaseAdapter {

	protected final Context context;
	protected final ImageLoader iconLoader;
	protected final LayoutInflater mInflater;
	protected final List<FacebookFriend> facebookFriendList;

	public FacebookFriendListAdapter(Context context, ImageLoader iconLoader, List<FacebookFriend> facebookFriendList) {
		this.context = context;
		this.iconLoader = iconLoader;
		this.mInflater = LayoutInflater.from(context);
		this.facebookFriendList = facebookFriendList;
	}

	@Override
	public int getCount() {
		return facebookFriendList.size();
	}

	@Override
	public FacebookFriend getItem(int position) {
		return facebookFriendList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FriendItemViewHolder viewHolder;
		// Recycles rows: a fresh row is inflated and its holder stored in the view's tag, and a
		// reused row gets that holder back from the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_friend, parent, false);
			viewHolder = new FriendItemViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (FriendItemViewHolder) convertView.getTag();
		}

		FacebookFriend friend = getItem(position);
		viewHolder.setName(friend.getName());
		// Friends with an app account get the add-friend label; the rest get the invite label.
		if (friend.hasAccount()) {
			viewHolder.setFriendState(context.getText(R.string.popup_add_to_friend));
		} else {
			viewHolder.setFriendState(context.getText(R.string.invite));
		}

		viewHolder.setIcon(iconLoader, new FacebookIcon(friend.getFbuid()));
		return convertView;
	}

	/**
	 * Removes the first friend whose linked account uid equals uid; without a match nothing
	 * changes and no redraw happens.
	 */
	public void removeFriend(String uid) {
		for (FacebookFriend friend : facebookFriendList) {
			if (friend.isSameCubieAccount(uid)) {
				// Removing inside the for-each is only sound because the break below ends the loop
				// before the iterator advances, which would otherwise throw
				// ConcurrentModificationException.
				facebookFriendList.remove(friend);
				notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Copies friends into the adapter's own list rather than keeping the reference, so later
	 * changes to the caller's list do not show until the next reset.
	 */
	public void reset(List<FacebookFriend> friends) {
		facebookFriendList.clear();
		facebookFriendList.addAll(friends);
		notifyDataSetChanged();
	}

}
