/*
 * Backs a list view with a caller-supplied list of RecommendFriendDto that it mutates in place.
 * reset swaps all contents and removeFriendById drops one entry, each followed by
 * notifyDataSetChanged so the view redraws. Rows use the item_friend layout, with a
 * FriendItemViewHolder kept in the view tag and filled with the nickname and a 52 by 52 icon.
 */
package com.obtazo.nemo.friend;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obtazo.nemo.R;
import com.obtazo.nemo.friend.model.AccountIconFactory;
import com.obtazo.nemo.model.account.RecommendFriendDto;
import com.obtazo.nemo.util.ImageLoader;

import java.util.List;

public class RecommendFriendListAdapter extends BaseAdapter {
	protected final Context context;
	protected final ImageLoader iconLoader;
	protected final LayoutInflater mInflater;
	/**
	 * The caller's list is held directly, not copied, so it must be mutable since reset clears it
	 * and removeFriendById removes from it.
	 */
	protected final List<RecommendFriendDto> recommendfriendList;

	public RecommendFriendListAdapter(Context context, ImageLoader iconLoader, List<RecommendFriendDto> accountList) {
		this.context = context;
		this.iconLoader = iconLoader;
		mInflater = LayoutInflater.from(context);
		this.recommendfriendList = accountList;
	}

	@Override
	public int getCount() {
		return recommendfriendList.size();
	}

	@Override
	public RecommendFriendDto getItem(int position) {
		return recommendfriendList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so an entry's id shifts after a removal above it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final FriendItemViewHolder viewHolder;
		// A recycled row already carries its holder in the tag, so only new rows are inflated.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_friend, parent, false);
			viewHolder = new FriendItemViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (FriendItemViewHolder) convertView.getTag();
		}
		RecommendFriendDto recommendfriendItem = getItem(position);
		updateView(recommendfriendItem, viewHolder);
		return convertView;
	}

	public void removeFriendById(String accountUid) {
		// Only the first entry with a matching uid is removed; the break also ends the for-each
		// right after the removal so iteration never continues over the changed list.
		for (RecommendFriendDto account : recommendfriendList) {
			if (account.getUid().equals(accountUid)) {
				recommendfriendList.remove(account);
				break;
			}
		}
		// Notifies even when nothing matched, which just redraws the same rows.
		notifyDataSetChanged();
	}

	public void reset(List<RecommendFriendDto> friends) {
		this.recommendfriendList.clear();
		this.recommendfriendList.addAll(friends);
		notifyDataSetChanged();
	}

	protected void updateView(RecommendFriendDto recommendFriendDto, FriendItemViewHolder viewHolder) {
		viewHolder.setName(recommendFriendDto.getNickname());
		viewHolder.setIcon(iconLoader, AccountIconFactory.create(recommendFriendDto.getRecommendFriend(), 52, 52));
	}

}
