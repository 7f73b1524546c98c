/*
 * Shows a list of recommended friends, loaded on a background thread from the recommend-friend
 * manager, with anyone already a friend or awaiting acceptance filtered out. onCreateView inflates
 * the layout, then initRecommendView binds an empty list to the adapter and starts the first
 * reload. A broadcast receiver drops an entry when a REMOVE_RECOMMEND friend event names its uid.
 * Tapping a row hands its uid to the hosting activity, which must implement
 * RecommendFriendCallback for the cast in the click handler to succeed. The isLoadingRecommendList
 * flag keeps reloads from overlapping.
 */
package com.obtazo.nemo.friend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.BaseFragmentCallback;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.friend.model.FriendEvent;
import com.obtazo.nemo.model.account.RecommendFriendDto;
import com.obtazo.util.StringLean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RecommendFriendFragment extends BaseFragment {
	public static interface RecommendFriendCallback extends BaseFragmentCallback {
		void onRecommendFriendClick(String uid);
	}

	private RecommendFriendListAdapter friendListAdapter;
	private ListView friendListView;
	private boolean isLoadingRecommendList;
	private View fragmentView;

	/**
	 * Acts only on friend-event broadcasts whose event code is REMOVE_RECOMMEND; a blank uid is
	 * ignored, and so is any event arriving before onCreateView has created the adapter.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.obtazo.nemo.friend.model.FRIEND_EVENT".equals(intent.getAction())) {
				FriendEvent event = (FriendEvent) intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
				if (FriendEvent.REMOVE_RECOMMEND == event) {
					String id = intent.getStringExtra("com.obtazo.nemo.friend.model.KEY_FRIEND_UID");
					if (friendListAdapter != null && !StringLean.isBlank(id)) {
						friendListAdapter.removeFriendById(id);
					}
				}
			}
		}
	};

	@Override
	protected BroadcastReceiver getBroadcastReceiver() {
		return receiver;
	}

	@Override
	protected List<String> getIntentFilterActions() {
		// This single action must match the one checked in onReceive, or the receiver gets nothing
		// it acts on.
		return Arrays.asList("com.obtazo.nemo.friend.model.FRIEND_EVENT");
	}

	@Override
	protected Class<? extends BaseFragmentCallback> getMustImplementedCallback() {
		return RecommendFriendCallback.class;
	}

	private void initRecommendView() {
		friendListView = (ListView) fragmentView.findViewById(R.id.recommendFriendListView);
		// The list starts empty and becomes the adapter's own backing store; later loads refill it
		// in place through reset.
		final List<RecommendFriendDto> recommendList = new ArrayList<>();
		friendListAdapter = new RecommendFriendListAdapter(getActivity(), getImageLoader(), recommendList);
		friendListView.setAdapter(friendListAdapter);
		friendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				RecommendFriendDto recommendFriend = (RecommendFriendDto) parent.getAdapter().getItem(position);
				((RecommendFriendCallback) getActivity()).onRecommendFriendClick(recommendFriend.getUid());
			}
		});
		// Loading starts only after the adapter exists, because onPostExecute writes its result
		// straight into it.
		reloadRecommendFriend();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.fragment_recommend_friend, container, false);
		initRecommendView();
		return fragmentView;
	}

	void reloadRecommendFriend() {
		// A load already in flight makes this call a no-op rather than queueing a second one; when
		// isExcludeInRecommend is set nothing loads and the list keeps its current contents.
		if (!isLoadingRecommendList && !NemoManagers.pref.isExcludeInRecommend()) {
			isLoadingRecommendList = true;
			new AsyncTask<Void, Void, List<RecommendFriendDto>>() {
				@Override
				protected List<RecommendFriendDto> doInBackground(Void... params) {
					List<RecommendFriendDto> allRecommendFriend = NemoManagers.recommendFriendManager.listAllRecommendFriends();
					// Removals go to this copy so that iterating allRecommendFriend below is not
					// disturbed.
					List<RecommendFriendDto> newRecommendFriend = new ArrayList<RecommendFriendDto>(allRecommendFriend);
					List<Account> accounts = NemoManagers.friendManager.listWaitAcceptFriendsAndFriends();
					// Nested scan of recommendations against known accounts: with recommendations
					// a, b, c and accounts b, the result is a, c.
					for (RecommendFriendDto recommendFriendDto : allRecommendFriend) {
						for (Account account : accounts) {
							if (account.getId().equals(recommendFriendDto.getUid())) {
								newRecommendFriend.remove(recommendFriendDto);
								break;
							}
						}
					}
					return newRecommendFriend;
				}

				@Override
				protected void onPostExecute(List<RecommendFriendDto> result) {
					// Runs on the UI thread; the flag is cleared only here, so reload calls made
					// while this task ran were dropped, not deferred.
					friendListAdapter.reset(result);
					isLoadingRecommendList = false;
				}
			}.execute();
		}
	}
}
