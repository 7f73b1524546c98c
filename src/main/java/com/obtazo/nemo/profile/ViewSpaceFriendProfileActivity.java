/*
 * Starts the profile screen for a friend reached from a space. The intent carries the uid and
 * nickname and always sets the analytics source to space, and the activity hosts the space profile
 * fragment.
 */
package com.obtazo.nemo.profile;

import android.content.Context;
import android.content.Intent;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.SingleFragmentActivity;
import com.obtazo.nemo.analytics.IAnalyticsService;

public class ViewSpaceFriendProfileActivity extends SingleFragmentActivity {
	static final String SPACE_UID = "SPACE_UID";
	/**
	 * Public, unlike the other keys, so code outside this package can read the nickname extra.
	 */
	public static final String SPACE_NICKNAME = "SPACE_NICKNAME";
	static final String FROM = "FROM";

	@Override
	public boolean hasImageLoader() {
		// Always true, so this activity reports that it has an image loader.
		return true;
	}
	
	public static Intent createIntent(Context context, String friendUid , String nickname){
		Intent intent = new Intent(context, ViewSpaceFriendProfileActivity.class);
		intent.putExtra(SPACE_UID, friendUid);
		// The source is fixed to space here, so callers cannot pass another source.
		intent.putExtra(FROM, IAnalyticsService.InviteFriendFrom.space);
		intent.putExtra(SPACE_NICKNAME, nickname);
		return intent;
	}
	
	@Override
	protected Class<? extends BaseFragment> getFragment() {
		return ViewSpaceFriendProfileFragment.class;
	}

}
