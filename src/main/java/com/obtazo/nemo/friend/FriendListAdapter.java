/*
 * Backs a list of friend accounts that can be narrowed by a search key, with matching text
 * highlighted. The full list lives in friendList and the visible subset in filteredFriendList;
 * count, item and row lookups all read the subset. reset and resetWithSearchKey replace the full
 * list and then recompute the subset through updateFilterKey, which also stores the key used for
 * highlighting in updateView. Rows reuse FriendItemViewHolder instances kept as view tags.
 */
package com.obtazo.nemo.friend;

import android.content.Context;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obtazo.nemo.R;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.friend.model.AccountIconFactory;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.NemoUIs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class FriendListAdapter extends BaseAdapter {

    protected final Context context;
    protected final ImageLoader iconLoader;
    protected final List<Account> friendList;
    protected final List<Account> filteredFriendList;
    protected final LayoutInflater mInflater;
    private final View.OnClickListener onIconClickListener;
	/**
	 * Lower-cased search key, or null when no filter is active; reused by reset and by
	 * highlighting.
	 */
	private String highlightKey;

    public FriendListAdapter(Context context, ImageLoader iconLoader, View.OnClickListener onFriendIconClickListener) {
        super();
        this.context = context;
        this.iconLoader = iconLoader;
        this.friendList = new ArrayList<Account>();
        this.mInflater = LayoutInflater.from(context);
        this.filteredFriendList = new ArrayList<Account>();
        this.onIconClickListener = onFriendIconClickListener;
    }
    
    /**
     * The icon listener is attached only when one was given to the constructor.
     */
    private FriendItemViewHolder createFriendViewHolder(View convertView){
        FriendItemViewHolder friendItemViewHolder = new FriendItemViewHolder(convertView);
        if(onIconClickListener!=null){
        	friendItemViewHolder.setOnIconClickListener(onIconClickListener);
        }
        return friendItemViewHolder;
    }

	@Override
	public int getCount() {
		return this.filteredFriendList.size();
	}

	@Override
    public Account getItem(int position) {
		return this.filteredFriendList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the position as the id, so a row's id changes whenever the filter changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        FriendItemViewHolder viewHolder;
        // A new row is inflated and its holder stored as its tag. Recycled rows get their holder
        // back from that tag, so every row this adapter creates must carry one.
        if (view == null) {
            view = mInflater.inflate(R.layout.item_friend, parent, false);
            viewHolder = createFriendViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (FriendItemViewHolder) view.getTag();
        }
        Account friend = getItem(position);
        updateView(view, viewHolder, friend);
        return view;
	}
	
	public void reset(List<Account> friends){
		this.friendList.clear();
		this.friendList.addAll(friends);
		// Keeps the current key, so a search for "ann" stays applied after the list is reloaded.
		updateFilterKey(this.highlightKey);
	}
	
	/**
	 * Replaces the friends and filters them by searchKey at once.
	 */
	public void resetWithSearchKey(List<Account> friends, String searchKey){
		this.friendList.clear();
		this.friendList.addAll(friends);
		updateFilterKey(searchKey);
	}

	public void updateFilterKey(String searchKey){
		// A null, empty or whitespace-only key clears the filter.
		if(StringUtils.isBlank(searchKey)){
			highlightKey = null;
		}else{
			highlightKey = searchKey.toLowerCase(Locale.getDefault());
		}

		filteredFriendList.clear();
		if(StringUtils.isBlank(highlightKey)){
			filteredFriendList.addAll(friendList);
		}else{
			// A key of "Ann" is stored as "ann" and keeps an account named "Joanna" or one whose
			// contact nickname is "ANNIE"; a match in either field is enough.
			for(Account a : friendList){
				if(StringUtils.containsIgnoreCase(a.getNicknameFromContact(), highlightKey) || StringUtils.containsIgnoreCase(a.getName(), highlightKey)){
					filteredFriendList.add(a);
				}
			}
		}
		
		// Notifies after rebuilding so the list re-reads the new count and items.
		notifyDataSetChanged();
	}

	protected void updateView(View convertView, FriendItemViewHolder viewHolder, Account friend) {
		viewHolder.setIconTag(friend);
		// Any FriendState other than the three listed gets a null label.
		switch (friend.getFriendState()) {
		case NONE:
			viewHolder.setFriendState(context.getText(R.string.friendstate_none));
			break;
		case WAIT_ACCEPT:
			viewHolder.setFriendState(context.getText(R.string.friendstate_wait_accept));
			break;
		case WAIT_CONFIRM:
			viewHolder.setFriendState(context.getText(R.string.friendstate_wait_confirm));
			break;
		default:
			viewHolder.setFriendState(null);
			break;
		}

		// WAIT_CONFIRM rows get their own background, and every other state uses the default item
		// background.
		viewHolder.setBackground(friend.getFriendState() == Account.FriendState.WAIT_CONFIRM ? R.drawable.bg_wait_confirm : R.drawable.bg_list_item);

		viewHolder.setIsNew(friend.isNewFriend());

		Spannable screenName = NemoUIs.getHighlightedSpannable(friend.getScreenName(), highlightKey);
		Spannable nickNameFromContact = null;
		// The contact nickname is shown only if it is non-blank and differs from the screen name
		// after trimming, so " Bob " next to "Bob" is hidden.
		if(!StringUtils.isBlank(friend.getNicknameFromContact()) && 
				!StringUtils.equals(StringUtils.trim(friend.getNicknameFromContact()),
						StringUtils.trim(friend.getScreenName()))){
			nickNameFromContact = NemoUIs.getHighlightedSpannable(friend.getNicknameFromContact(), highlightKey);
		}
		viewHolder.setName(screenName, nickNameFromContact);
		// The icon is requested at 52 by 52.
		viewHolder.setIcon(iconLoader, AccountIconFactory.create(friend, 52, 52));
		// The icon is clickable only for accounts that report isFriend.
		viewHolder.setIconClickable(friend.isFriend());
	}

}
