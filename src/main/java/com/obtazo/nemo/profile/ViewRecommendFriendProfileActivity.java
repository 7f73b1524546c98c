/*
 * Starts the recommended-friend profile screen with the friend uid and analytics source, and hosts
 * the recommended-friend fragment.
 */
package com.obtazo.nemo.profile;

import android.content.Context;
import android.content.Intent;

import com.obtazo.nemo.analytics.IAnalyticsService;

public class ViewRecommendFriendProfileActivity extends BaseFriendProfileActivity {
	
	public static Intent createIntent(Context context, String friendUid, IAnalyticsService.InviteFriendFrom from) {
		return BaseFriendProfileActivity.createIntentWithFrom(ViewRecommendFriendProfileActivity.class, context, friendUid, from);
	}
	
	@Override
	protected Class<? extends BaseFriendProfileFragment> getFragment() {
		return ViewRecommendFriendProfileFragment.class;
	}
}
