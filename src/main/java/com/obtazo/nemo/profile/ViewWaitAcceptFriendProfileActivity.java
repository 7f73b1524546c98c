/*
 * Profile activity for a pending invitation: createIntent builds its launch intent through
 * BaseFriendProfileActivity, and getFragment names ViewWaitAcceptFriendProfileFragment as its
 * fragment class.
 */
package com.obtazo.nemo.profile;

import android.content.Context;
import android.content.Intent;

public class ViewWaitAcceptFriendProfileActivity extends BaseFriendProfileActivity {
	
	public static Intent createIntent(Context context, String friendUid) {
		return BaseFriendProfileActivity.createIntent(ViewWaitAcceptFriendProfileActivity.class, context, friendUid);
	}

	@Override
	protected Class<? extends BaseFriendProfileFragment> getFragment() {
		return ViewWaitAcceptFriendProfileFragment.class;
	}

}
