/*
 * Hosts the main invite-friend fragment in a single-fragment activity; createIntent builds a plain
 * explicit intent with no extras.
 */
package com.obtazo.nemo.friend;

import android.content.Context;
import android.content.Intent;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.SingleFragmentActivity;
import com.obtazo.nemo.main.MainInviteFriendView;

public class InviteFirendsActivity extends SingleFragmentActivity {
	
	public static Intent createIntent(Context context) {
		Intent intent = new Intent(context, InviteFirendsActivity.class);
		return intent;
	}

	@Override
	protected Class<? extends BaseFragment> getFragment() {
		return MainInviteFriendView.class;
	}

}
