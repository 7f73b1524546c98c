/*
 * Activity that hosts ViewFriendProfileFragment; its two factories build launch intents for a
 * friend uid through base-class helpers, one for normal starts and one for opening from a
 * notification.
 */
package com.obtazo.nemo.profile;

import android.content.Context;
import android.content.Intent;

public class ViewFriendProfileActivity extends BaseFriendProfileActivity {
	public static Intent createIntent(Context context, String friendUid) {
		return createIntent(ViewFriendProfileActivity.class, context, friendUid);
	}
	
	public static Intent createIntentFromNotification(Context context, String friendUid) {
		return createIntentFromNotification(ViewFriendProfileActivity.class, context, friendUid);
	}
	
	@Override
	protected Class<? extends BaseFriendProfileFragment> getFragment() {
		return ViewFriendProfileFragment.class;
	}
}
