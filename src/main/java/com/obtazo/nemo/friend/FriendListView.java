/*
 * Builds the main friends screen as one list of sections, each backed by its own adapter and
 * tagged with a Type name: user profile, recommendations, groups, friends and contacts to invite.
 * build must run after the two icon listener setters, because it passes those listeners into the
 * adapters it constructs; later setter calls do not reach them. The reset and notify methods
 * forward data to the section adapters, and the show methods toggle sections by tag, with the
 * contact section shown only while the friend count stays small.
 */
package com.obtazo.nemo.friend;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.obtazo.nemo.Constants;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.android.provider.Contacts;
import com.obtazo.nemo.android.provider.StrequentContactInfo;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.model.account.RecommendFriendDto;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.widget.SeparatedListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FriendListView extends ListView {
	public static final int ITEM_UNKNOWN = -1;
	/**
	 * The contact section is shown only while the friend adapter holds at most this many rows:
	 * with 6 friends it is shown, with 7 it is hidden.
	 */
	private static final int NUMBER_OF_FRIENDS_TO_SHOW_CONTACTS = 6;
	
	public enum Type {
		/**
		 * Names serve as section tags in the separated adapter, and the find-friends fragment
		 * looks up constants by ordinal, so reordering them changes those lookups.
		 */
		USER, GROUP, FRIEND, RECOMMEND, CONTACT, IMPORT
	}

	private final Context context;
	private FriendListAdapter friendListAdapter;
	private GroupListAdapter groupListAdapter;
	private RecommendFriendListAdapter recommendFriendListAdapter;
	private ContactListAdapter contactListAdapter;
	private UserAdapter userAdapter;
	private SeparatedListAdapter adapter;
	private View.OnClickListener onGroupIconClickListener;
	private View.OnClickListener onFriendIconClickListener;
	
	public FriendListView(Context context) {
		super(context);
		this.context = context;
	}

	public FriendListView(Context context, AttributeSet attr) {
		super(context, attr);
		this.context = context;
	}
	
	/**
	 * Sections are added in display order: profile, recommendations, groups, friends, contacts.
	 * The contact load starts last, so the contact section stays empty until that task finishes.
	 */
	public void build(ImageLoader imageLoader) {
		adapter = new SeparatedListAdapter();
		userAdapter = new UserAdapter(context, imageLoader);
		groupListAdapter = new GroupListAdapter(context, imageLoader, onGroupIconClickListener);
		recommendFriendListAdapter = new RecommendFriendListAdapter(context, imageLoader, new ArrayList<RecommendFriendDto>());
		friendListAdapter = new FriendListAdapter(context, imageLoader, onFriendIconClickListener);
		contactListAdapter = new ContactListAdapter(context, imageLoader, new ArrayList<StrequentContactInfo>());
		
		adapter.addAdapter(context.getString(R.string.my_profile_title), R.drawable.friend_icon, userAdapter, Type.USER.name());
		adapter.addAdapter(context.getString(R.string.recommend_category_title), R.drawable.recommend_friend_icon, recommendFriendListAdapter,
				Type.RECOMMEND.name(), new OnClickListener() {
					@Override
					public void onClick(View v) {
						NemoManagers.pref.setHideRecommendList(true);
						NemoManagers.broadcastService.broadcastFriendListReload();
					}
				});
		adapter.addAdapter(context.getString(R.string.group_tab), R.drawable.friend_icon, groupListAdapter, Type.GROUP.name());
		adapter.addAdapter(context.getString(R.string.friends), R.drawable.friend_icon, friendListAdapter, Type.FRIEND.name());
		adapter.addAdapter(context.getString(R.string.friends_to_invite), R.drawable.friend_icon, contactListAdapter, Type.CONTACT.name(),
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						NemoManagers.pref.setHideContactList(true);
						NemoManagers.broadcastService.broadcastFriendListReload();
					}
				});
		setAdapter(adapter);
		loadContactList();
	}
	
	private void loadContactList() {
		new AsyncTask<Void,Void,List<StrequentContactInfo>>() {

			@Override
			protected List<StrequentContactInfo> doInBackground(Void... params) {
				// Runs off the main thread; contacts whose lookup keys appear in the not-invitable
				// list are dropped, as in the find-friends fragment.
				List<String> lookupKeys = NemoManagers.friendManager.listNotInvitableFriendsLookupKeys();
				List<StrequentContactInfo> result = new ArrayList<StrequentContactInfo>();
				List<StrequentContactInfo> infos = Contacts.listStrequentContactInfos(context);
				for(StrequentContactInfo info : infos){
					if(!lookupKeys.contains(info.getLookupKey())) 
						result.add(info);
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(List<StrequentContactInfo> result) {
				contactListAdapter.reset(result);
			}
			
		}.execute();
	}
	
	/**
	 * The null checks here and in the reset methods make calls before build do nothing.
	 */
	public void notifyFriendsUpdated() {
		if (friendListAdapter != null) {
			friendListAdapter.notifyDataSetChanged();
		}
	}
	
	public void notifyRecommendFriendsUpdated() {
		if (recommendFriendListAdapter != null) {
			recommendFriendListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Unlike the guarded methods, this one and removeRecommendFriendById need build to have run.
	 */
	public void notifyUserUpdated() {
		userAdapter.reset();
	}
	
	public void removeRecommendFriendById(String accountUid) {
		recommendFriendListAdapter.removeFriendById(accountUid);
	}

	/**
	 * Friends and contacts are filtered by the same key; a blank key passes null to the friend
	 * adapter and "" to the contact adapter, which clears the contact filter too.
	 */
	public void resetFriends(List<Account> friends, String searchKey) {
		if (friendListAdapter != null) {
			if(StringUtils.isBlank(searchKey)){
				friendListAdapter.resetWithSearchKey(friends, null);
				contactListAdapter.reset("");
			}else{
				friendListAdapter.resetWithSearchKey(friends, searchKey);
				contactListAdapter.reset(searchKey);
			}
		}
	}

	public void resetGroups(List<ChatGroup> chatGroups) {
		if (groupListAdapter != null) {
			groupListAdapter.reset(chatGroups);
		}
	}

	public void resetRecommendFriends(List<RecommendFriendDto> accounts) {
		if (recommendFriendListAdapter != null) {
			recommendFriendListAdapter.reset(accounts);
		}
	}

	public void setOnGroupIconClickListener(OnClickListener onClickListener) {
		this.onGroupIconClickListener = onClickListener;
	}
	
	public void setViewProfileBtn(OnClickListener onClickListener) {
		this.onFriendIconClickListener = onClickListener;
	}

	/**
	 * Returns true only when the contact section is being shown and has no rows, so callers can
	 * tell an empty visible section apart; hiding returns false.
	 */
	public boolean showContactList(boolean showListView) {
		boolean empty = false;
		if (showListView) {
			int numberOfFriendsToShowContacts = NUMBER_OF_FRIENDS_TO_SHOW_CONTACTS;
			// Test-on-production builds raise the limit to 10000, which keeps the section shown
			// for nearly any friend count.
			if(Constants.SERVER_TYPE.isTestOnProduction()) {
				numberOfFriendsToShowContacts = 10000;
			}
			if(friendListAdapter.getCount() > numberOfFriendsToShowContacts) {
				adapter.hideAdapter(Type.CONTACT.name());
			} else {
				adapter.showAdapter(Type.CONTACT.name());
				if(adapter.getCount(Type.CONTACT.name()) == 0) {
					empty = true;
				}
			}
		} else {
			adapter.hideAdapter(Type.CONTACT.name());
		}
		return empty;
	}

	public void showGroupList(boolean showListView) {
		if (showListView) {
			adapter.showAdapter(Type.GROUP.name());
		} else {
			adapter.hideAdapter(Type.GROUP.name());
		}
	}

	/**
	 * Same return rule as showContactList, but with no friend-count limit.
	 */
	public boolean showRecommendFriendList(boolean showListView) {
		if (showListView) {
			adapter.showAdapter(Type.RECOMMEND.name());
			if(adapter.getCount(Type.RECOMMEND.name()) == 0) {
				return true;
			}
		} else {
			adapter.hideAdapter(Type.RECOMMEND.name());
		}
		return false;
	}

	public void showUserProfile(boolean showListView) {
		if (showListView) {
			adapter.showAdapter(Type.USER.name());
		} else {
			adapter.hideAdapter(Type.USER.name());
		}
	}

}
