/*
 * Lists chat groups in the same row layout as friends, each with a title and a 52x52 group icon
 * loaded through the shared image loader. The icon click listener and clickability are set once
 * per inflated row, while each bind tags the icon with the group it now shows. reset stores the
 * given list itself and redraws.
 */
package com.obtazo.nemo.friend;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obtazo.nemo.R;
import com.obtazo.nemo.group.ChatGroupIconFactory;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class GroupListAdapter extends BaseAdapter{
	protected final Context context;;
	protected final ImageLoader iconLoader;
	protected final LayoutInflater mInflater;
	private final OnClickListener onIconClickListener;
	
	private List<ChatGroup> chatGroups = new ArrayList<ChatGroup>();
	
	public GroupListAdapter(Context context, ImageLoader iconLoader, OnClickListener onIconClickListener) {
		this.context = context;
		this.iconLoader = iconLoader;
		this.onIconClickListener = onIconClickListener;
		mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return chatGroups.size();
	}

	@Override
	public ChatGroup getItem(int position) {
		return chatGroups.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they follow the order of the list passed to reset.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FriendItemViewHolder viewHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_friend, parent, false);
			viewHolder = new FriendItemViewHolder(convertView);
			viewHolder.setOnIconClickListener(onIconClickListener);
			viewHolder.setIconClickable(true);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (FriendItemViewHolder) convertView.getTag();
		}
		
		ChatGroup chatGroup = getItem(position);
		viewHolder.setName(chatGroup.getTitle());
		viewHolder.setIcon(iconLoader, ChatGroupIconFactory.create(chatGroup, 52, 52));
		// Tagging on every bind, not just on inflate, keeps a recycled row's icon pointing at the
		// group it currently shows.
		viewHolder.setIconTag(chatGroup);
		return convertView;
	}

	public void reset(List<ChatGroup> chatGroups) {
		// The list is kept by reference, not copied, so later changes by the caller show up on the
		// next redraw.
		this.chatGroups = chatGroups;
		notifyDataSetChanged();
	}

}
