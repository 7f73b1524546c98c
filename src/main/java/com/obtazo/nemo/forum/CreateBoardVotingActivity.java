/*
 * Hosts CreateBoardVotingFragment in a single-fragment activity with the image loader on and the
 * voting title on the action bar. CreateIntent builds the explicit intent that opens it.
 */
package com.obtazo.nemo.forum;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.R;
import com.obtazo.nemo.SingleFragmentActivity;

public class CreateBoardVotingActivity extends SingleFragmentActivity
{

	public static Intent CreateIntent(Context context)
	{
		// The intent carries no extras, only the target class.
		Intent intent = new Intent(context, CreateBoardVotingActivity.class);
		return intent;
		
	}

	@Override
	protected Class<? extends BaseFragment> getFragment()
	{
		return CreateBoardVotingFragment.class;
	}

	@Override
	public boolean hasImageLoader()
	{
		return true;
	}
	
	@Override
	protected void onLoggedInCreate(Bundle savedInstanceState) 
	{
		super.onLoggedInCreate(savedInstanceState);
		
		// Set after super's logged-in setup, once the action bar exists.
		getSupportActionBar().setTitle(R.string.create_board_voting_title);
	}
}
