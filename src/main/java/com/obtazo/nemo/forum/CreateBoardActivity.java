/*
 * Hosts CreateBoardFragment in a single-fragment activity with the image loader on for its icon
 * preview.
 */
package com.obtazo.nemo.forum;

import android.os.Bundle;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.R;
import com.obtazo.nemo.SingleFragmentActivity;

public class CreateBoardActivity extends SingleFragmentActivity
{
	
	@Override
	protected Class<? extends BaseFragment> getFragment()
	{
		return CreateBoardFragment.class;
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
		getSupportActionBar().setTitle(R.string.create_forum_board_title);
	}
}
