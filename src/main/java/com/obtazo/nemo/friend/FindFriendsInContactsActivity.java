/*
 * Hosts the find-friends-in-contacts fragment under its title and asks the base activity for an
 * image loader. CreateIntent targets this activity, since getEnclosingClass of the nested class is
 * FindFriendsInContactsActivity, and carries a flag the fragment reads to start importing at once;
 * a missing flag reads as false.
 */
package com.obtazo.nemo.friend;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.R;
import com.obtazo.nemo.SingleFragmentActivity;

public class FindFriendsInContactsActivity extends SingleFragmentActivity {

	@Override
	protected Class<? extends BaseFragment> getFragment() {
		return FindFriendsInContactsFragment.class;
	}

	@Override
	protected int getTitleId() {
		return R.string.find_friends_in_contacts;
	}

	@Override
	public boolean hasImageLoader() {
		return true;
	}
	
	public static class CreateIntent extends Intent {
	
		private static final String IMPORT_IMMEDIATELY = "importImmediately";
	
		public static boolean isImportImmediately(Bundle bundle) {
			return bundle.getBoolean(IMPORT_IMMEDIATELY, false); 
		}
	
		public CreateIntent(Context context,   boolean importImmediately) {
			super(context, CreateIntent.class.getEnclosingClass());
			putExtra(IMPORT_IMMEDIATELY, importImmediately);
		}
	}
}
