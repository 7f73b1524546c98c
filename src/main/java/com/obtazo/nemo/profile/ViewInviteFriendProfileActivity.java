/*
 * Starts the invite-profile screen: createIntent puts the account and its analytics source into
 * extras, getAccount reads the account back from the fragment's arguments, and getFragment names
 * the fragment to host.
 */
package com.obtazo.nemo.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.model.account.AccountDto;

public class ViewInviteFriendProfileActivity extends BaseFriendProfileActivity {
	/**
	 * Extra key written by createIntent and read by getAccount.
	 */
	static final String ACCOUNT_DTO = "ACCOUNT_DTO";
	
	public static Intent createIntent(Context context, AccountDto accountDto, IAnalyticsService.InviteFriendFrom from) {
		Intent intent = new Intent(context, ViewInviteFriendProfileActivity.class);
		intent.putExtra(ACCOUNT_DTO, accountDto);
		intent.putExtra("FROM", from);
		return intent;
	}
	
	public static AccountDto getAccount(Bundle bundle) {
		// Returns null when the bundle has no account under the key; the fragment checks for that
		// and closes.
		return (AccountDto) bundle.getSerializable(ACCOUNT_DTO);
	}
	
	@Override
	protected Class<? extends BaseFriendProfileFragment> getFragment() {
		return ViewInviteFriendProfileFragment.class;
	}
}
