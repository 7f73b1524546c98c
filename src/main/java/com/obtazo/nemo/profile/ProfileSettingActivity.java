/*
 * Profile activity for the user's own settings. It hosts ProfileSettingFragment and inherits the
 * friend profile navigation callbacks.
 */
package com.obtazo.nemo.profile;

import android.content.Context;
import android.content.Intent;

public class ProfileSettingActivity extends BaseFriendProfileActivity {
	
	static final String MAIN_INVITE_FRIEND_SET_COVER = "MAIN_INVITE_FRIEND_SET_COVER";

	/**
	 * Sets only the cover flag and no friend uid. hasFriendUid on these extras would therefore
	 * return false.
	 */
	public static Intent createIntentFromInviteFriendDoSetCover(final Context context) {
		final Intent intent = new Intent(context, ProfileSettingActivity.class);
		intent.putExtra(MAIN_INVITE_FRIEND_SET_COVER, true);
		return intent;
	}
	
	public static Intent createIntent(final Context context) {
		final Intent intent = new Intent(context, ProfileSettingActivity.class);
		return intent;
	}

	@Override
	protected Class<? extends BaseFriendProfileFragment> getFragment() {
		return ProfileSettingFragment.class;
	}

}
