/*
 * Activity that hosts ViewAddFriendProfileFragment; createIntent builds its launch intent for a
 * friend uid through the base-class helper.
 */
package com.obtazo.nemo.profile;

import android.content.Context;
import android.content.Intent;

public class ViewAddFriendProfileActivity extends BaseFriendProfileActivity {
	public static Intent createIntent(Context context, String friendUid) {		
		return createIntent(ViewAddFriendProfileActivity.class, context, friendUid);
	}

	@Override
	protected Class<? extends BaseFriendProfileFragment> getFragment() {
		return ViewAddFriendProfileFragment.class;
	}
}
