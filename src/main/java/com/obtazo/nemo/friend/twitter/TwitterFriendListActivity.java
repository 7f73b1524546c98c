/*
 * Shows TwitterFriendListFragment under the "find friends on Twitter" title with an image loader,
 * and finishes when asked to close.
 */
package com.obtazo.nemo.friend.twitter;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.R;
import com.obtazo.nemo.SingleFragmentActivity;

/**
 * Hosts TwitterFriendListFragment; closes when the fragment asks to (no credential, logged out).
 */
public class TwitterFriendListActivity extends SingleFragmentActivity {

	@Override
	protected Class<? extends BaseFragment> getFragment() {
		return TwitterFriendListFragment.class;
	}

	@Override
	protected int getTitleId() {
		return R.string.find_friends_on_twitter;
	}

	@Override
	public boolean hasImageLoader() {
		return true;
	}

	@Override
	protected void close(BaseFragment target) {
		// Finishes whichever fragment asks, so any close ends the activity.
		finish();
	}
}
