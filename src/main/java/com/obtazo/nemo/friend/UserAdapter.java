/*
 * Single-row adapter showing the current user's nickname and a default 52 by 52 icon, both read
 * fresh from preferences on every getView call. Because nothing is cached, reset only needs to
 * notify the list to redraw with current values. getItem returns the position rather than data.
 */
package com.obtazo.nemo.friend;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.friend.model.AccountIconFactory;
import com.obtazo.nemo.util.ImageLoader;

public class UserAdapter extends BaseAdapter {
	protected final Context context;
	protected final ImageLoader iconLoader;
	protected final LayoutInflater mInflater;

	public UserAdapter(Context context, ImageLoader iconLoader) {
		this.context = context;
		this.iconLoader = iconLoader;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// The row count is fixed at one, for the current user.
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final FriendItemViewHolder viewHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_friend, parent, false);
			viewHolder = new FriendItemViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (FriendItemViewHolder) convertView.getTag();
		}

		// Read on each bind, so a nickname change shows after reset without rebuilding the
		// adapter.
		viewHolder.setName(NemoManagers.pref.getNickname());
		viewHolder.setIcon(iconLoader, AccountIconFactory.create(52, 52));
		return convertView;
	}

	public void reset() {
		notifyDataSetChanged();
	}
	
}
