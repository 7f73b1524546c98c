/*
 * Host activity for the Facebook friends fragment. It owns the FacebookSession that the fragment
 * reaches through the FacebookFriendsCallback interface. It forwards authorization results from
 * the Facebook login flow into that session.
 */
package com.obtazo.nemo.friend.facebook;

import android.content.Intent;
import android.os.Bundle;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.R;
import com.obtazo.nemo.SingleFragmentActivity;
import com.obtazo.nemo.facebook.FacebookSession;

public class FacebookFriendsActivity extends SingleFragmentActivity implements FacebookFriendsFragment.FacebookFriendsCallback {

	/**
	 * Request code shared with the session's authorization flow; only results carrying it are
	 * forwarded.
	 */
	static final int AUTHORIZE_FACEBOOK_REQUEST_CODE = 0;

	private FacebookSession facebookSession;

	@Override
	public FacebookSession getFacebookSession() {
		return facebookSession;
	}

	@Override
	protected Class<? extends BaseFragment> getFragment() {
		return FacebookFriendsFragment.class;
	}

	@Override
	protected int getTitleId() {
		return R.string.find_friends_on_facebook;
	}

	@Override
	public boolean hasImageLoader() {
		return true;
	}

	@Override
	protected void onLoggedInActivityResult(int requestCode, int resultCode, Intent data) {
		// The forward is skipped when the session does not exist yet, as well as for any other
		// request code.
		if (facebookSession != null && requestCode == AUTHORIZE_FACEBOOK_REQUEST_CODE) {
			facebookSession.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onLoggedInCreate(Bundle savedInstanceState) {
		// Assigned before the superclass call so getFacebookSession already returns it during
		// anything that call triggers.
		facebookSession = new FacebookSession(this);
		super.onLoggedInCreate(savedInstanceState);
	}

}
