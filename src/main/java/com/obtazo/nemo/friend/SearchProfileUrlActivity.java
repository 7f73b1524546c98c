/*
 * Hosts SearchProfileUrlFragment and gives it the data URL of the launching intent, both to check
 * whether there is one and to read it.
 */
package com.obtazo.nemo.friend;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.SingleFragmentActivity;

import org.apache.commons.lang3.StringUtils;

public class SearchProfileUrlActivity extends SingleFragmentActivity {

	public String getAddFriendUrl() {
		return getIntent().getDataString();
	}
	
	@Override
	protected Class<? extends BaseFragment> getFragment() {
		return SearchProfileUrlFragment.class;
	}
	
	public boolean hasFriendUrl(){
		// isBlank counts a missing data URI (null) and whitespace as no URL.
		return !StringUtils.isBlank(getIntent().getDataString());
	}
	
	@Override
	public boolean hasImageLoader() {
		return true;
	}
}
