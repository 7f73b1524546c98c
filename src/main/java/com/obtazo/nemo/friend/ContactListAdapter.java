/*
 * Lists phone contacts for inviting, keeping the full list and a filtered visible list that the
 * list view reads; both reset overloads rebuild the visible list and notify observers. The search
 * key is stored lowercased and reused, so replacing the contacts keeps the current filter, and
 * updateView highlights that key in each name.
 */
package com.obtazo.nemo.friend;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obtazo.nemo.R;
import com.obtazo.nemo.android.provider.StrequentContactInfo;
import com.obtazo.nemo.friend.model.AccountIconFactory;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.NemoUIs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class ContactListAdapter extends BaseAdapter {
	/**
	 * Action string the find-friends fragment registers for to learn whether an invitation SMS was
	 * sent.
	 */
	public static final String SMS_SENT_ACTION = "SMS_SENT_ACTION";
	protected final Context context;
	protected final LayoutInflater mInflater;
	protected final ImageLoader iconLoader;
	protected List<StrequentContactInfo> allContactList;
	/**
	 * Only this list backs getCount, getItem and getItemId; allContactList is the unfiltered
	 * source it is rebuilt from.
	 */
	protected List<StrequentContactInfo> visibleContactList = new ArrayList<StrequentContactInfo>();
	private String highlightKey;
	
	public ContactListAdapter(Context context, ImageLoader iconLoader,
			List<StrequentContactInfo> accountList) {
		this.context = context;
		this.iconLoader = iconLoader;
		mInflater = LayoutInflater.from(context);
		this.allContactList = accountList;
	}
	@Override
	public int getCount() {
		return visibleContactList.size();
	}

	@Override
	public StrequentContactInfo getItem(int position) {
		return visibleContactList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are row positions in the filtered list, so they change whenever the filter changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FriendItemViewHolder viewHolder;
		// Recycled rows keep their holder in the view tag, so inflation and view lookup happen
		// once per row view.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_friend, parent, false);
			viewHolder = new FriendItemViewHolder(convertView);		
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (FriendItemViewHolder) convertView.getTag();
		}		
		StrequentContactInfo contact = getItem(position);
		updateView(contact, viewHolder);
		return convertView;
	}
	
	public void reset(List<StrequentContactInfo> result) {
		this.allContactList = result;
		// Re-applies the stored key, already lowercased, to the new list.
		reset(highlightKey);
	}
	
	/**
	 * Filters by case-insensitive substring of the name using the default locale: key "Ann"
	 * becomes "ann", keeps "Joanna" and skips any contact whose name is null. A blank or null key
	 * clears the highlight and shows every contact.
	 */
	public void reset(String searchKey){
		visibleContactList.clear();
		if (StringUtils.isBlank(searchKey)) 
			highlightKey = null;
		else 
			highlightKey = searchKey.toLowerCase(Locale.getDefault());
		
		if (!StringUtils.isBlank(highlightKey)) {
			for(StrequentContactInfo contactInfo : allContactList){			
				if(contactInfo.getName() != null && contactInfo.getName().toLowerCase(Locale.getDefault()).contains(highlightKey) ){
					visibleContactList.add(contactInfo);
				}
			}
		}else{
			visibleContactList.addAll(allContactList);
		}
		this.notifyDataSetChanged();
	}
	
	protected void updateView(StrequentContactInfo contact, FriendItemViewHolder viewHolder) {
		// A null name is shown as "?" so the highlight call always gets text.
		viewHolder.setName(NemoUIs.getHighlightedSpannable(contact.getName() == null ? "?" : contact.getName(), highlightKey));
		viewHolder.setIcon(iconLoader, AccountIconFactory.create(contact.getPhotoId(), 52, 52));
		viewHolder.setFriendState(context.getText(R.string.invite_friend));
	}
}
