/*
 * Hosts the recommended-friends fragment and opens a recommended friend's profile when the
 * fragment reports a click. The profile is started for result with request code 21, and when any
 * result for 21 comes back the fragment reloads its recommendations, so the list is refreshed
 * after returning from a profile.
 */
package com.obtazo.nemo.friend;

import android.content.Intent;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.R;
import com.obtazo.nemo.SingleFragmentActivity;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.profile.ViewRecommendFriendProfileActivity;

public class RecommendFriendActivity extends SingleFragmentActivity implements RecommendFriendFragment.RecommendFriendCallback {

	@Override
	protected Class<? extends BaseFragment> getFragment() {
		return RecommendFriendFragment.class;
	}

	@Override
	protected int getTitleId() {
		return R.string.recommend_friend_title;
	}
	
	@Override
	public boolean hasImageLoader() {
		return true;
	}
	
	@Override
	protected void onLoggedInActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 21:
			RecommendFriendFragment recommendFriendFragment = (RecommendFriendFragment) getFragmentInstance();
			// The fragment instance can be null, in which case the reload is skipped.
			if(recommendFriendFragment != null) {
				recommendFriendFragment.reloadRecommendFriend();
			}
			break;
		}
	}

	@Override
	public void onRecommendFriendClick(String friendId) {
		// The invite source passed along marks the profile as reached from recommendations.
		Intent intent = ViewRecommendFriendProfileActivity.createIntent(this, friendId, IAnalyticsService.InviteFriendFrom.recommend);
		startActivityForResult(intent, 21);
	}

}
