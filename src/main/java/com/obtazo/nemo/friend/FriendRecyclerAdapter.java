/*
 * Binds friend accounts to RecyclerView rows that show the name, contact nickname, icon and
 * friend-state label. reset replaces both the full list and the displayed list. filter rebuilds
 * the displayed list: a blank key returns the full list, and any other key takes the friend
 * manager's name search result. Each bound row carries its Account as its view tag and shares one
 * click listener, which reads the tag to learn which friend was tapped.
 */
package com.obtazo.nemo.friend;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.volley.toolbox.CircleNetworkImageView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FriendRecyclerAdapter extends RecyclerView.Adapter<FriendRecyclerAdapter.FriendViewHolder>{
	private List<Account> allFriends = new ArrayList<>();
	/**
	 * The displayed subset; positions and the item count refer to this list.
	 */
	private List<Account> filteredFriends = new ArrayList<>();
	private View.OnClickListener onClickListener;
	
	public FriendRecyclerAdapter(View.OnClickListener onClickListener){
		this.onClickListener = onClickListener;
	}
	
	@Override
	public FriendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pp_friend_with_contact_name, parent, false);
		FriendViewHolder vh = new FriendViewHolder(convertView);
		return vh;
	}

	@Override
	public int getItemCount() {
		return filteredFriends.size();
	}
	
	Account getItem(int position){
		return filteredFriends.get(position);
	}
	
	/**
	 * Discards any current filter: both lists receive the same accounts.
	 */
	public void reset(List<Account> accounts){
		allFriends.clear();
		allFriends.addAll(accounts);
		
		filteredFriends.clear();
		filteredFriends.addAll(accounts);
		
		notifyDataSetChanged();
	}
	
	public void filter(String key){
		filteredFriends.clear();
		if(StringUtils.isBlank(key)){
			filteredFriends.addAll(allFriends);
		}else{
			// Results for a non-blank key come from friendManager.findFriendsByName, not from
			// allFriends, so they are not limited to the accounts passed to reset.
			filteredFriends.addAll(NemoManagers.friendManager.findFriendsByName(key));
		}
		
		notifyDataSetChanged();
	}

	@Override
	public void onBindViewHolder(FriendViewHolder holder, int position) {
        Account a = getItem(position);
		// The Account is stored as the tag so the shared click listener can tell which friend was
		// tapped.
		holder.itemView.setTag(a);
        holder.name.setText(a.getName());
        holder.nicknameFromContact.setText(a.getNicknameFromContact());

        // The icon URL is derived from the account id.
        String iconUrl = Account.createIconRemoteKeyPath(a.getId()).toPublicUrl();
        holder.icon.setImageUrl(iconUrl, NemoManagers.imageLoader);
        
        holder.itemView.setOnClickListener(onClickListener);
        holder.setFriendState(a.getFriendState());
	}

	static class FriendViewHolder extends RecyclerView.ViewHolder{
	    private final TextView name;
	    private final TextView nicknameFromContact;
	    private final CircleNetworkImageView icon;
	    private final TextView friendState;
	    
		public FriendViewHolder(View itemView) {
			super(itemView);
			
		    name = (TextView)itemView.findViewById(R.id.itemFriendNameTextView);
		    nicknameFromContact = (TextView)itemView.findViewById(R.id.nicknameFromContactTextView);
		    icon = (CircleNetworkImageView)itemView.findViewById(R.id.itemFriendIconImageView);
		    friendState = (TextView)itemView.findViewById(R.id.itemFriendStateTextView);
		}

		public void setFriendState(Account.FriendState state){
		    String t;
			// Maps each of the three known states to a label; any other state gets null.
			switch(state){
	        case NONE:
	            t = itemView.getContext().getString(R.string.friendstate_none);
	            break;
	        case WAIT_ACCEPT:
	            t = itemView.getContext().getString(R.string.friendstate_wait_accept);
	            break;
	        case WAIT_CONFIRM:
	            t = itemView.getContext().getString(R.string.friendstate_wait_confirm);
	            break;
			default:
				t = null;
			}
			
			// A null or blank label hides the view with GONE, so rows in other states reserve no
			// space for it.
			if(StringUtils.isBlank(t)){
				friendState.setVisibility(View.GONE);
			}else{
				friendState.setVisibility(View.VISIBLE);
				friendState.setText(t);
			}
		}
		
	}
}
