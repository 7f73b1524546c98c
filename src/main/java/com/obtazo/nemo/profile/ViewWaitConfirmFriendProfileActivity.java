/*
 * Profile activity for a friend request waiting for confirmation, launched normally through
 * createIntent or from a notification through createIntentFromNotification; both delegate to
 * BaseFriendProfileActivity, and getFragment supplies ViewWaitConfirmFriendProfileFragment.
 */
package com.obtazo.nemo.profile;

import android.content.Context;
import android.content.Intent;

public class ViewWaitConfirmFriendProfileActivity extends BaseFriendProfileActivity {
	
	public static Intent createIntent(Context context, String friendUid) {
		return BaseFriendProfileActivity.createIntent(ViewWaitConfirmFriendProfileActivity.class, context, friendUid);
	}

	public static Intent createIntentFromNotification(Context context, String friendUid) {
		return BaseFriendProfileActivity.createIntentFromNotification(ViewWaitConfirmFriendProfileActivity.class, context, friendUid);
	}
	
	@Override
	protected Class<? extends BaseFriendProfileFragment> getFragment() {
		return ViewWaitConfirmFriendProfileFragment.class;
	}

}
