/*
 * Shows details about one forum board by hosting a `BoardDetailFragment` and titling the action
 * bar. The board travels as a serializable extra under a private key, which is read only through
 * `CreateIntent.getBoardDto`; the fragment reads that same key from its arguments.
 */
package com.obtazo.nemo.forum;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.R;
import com.obtazo.nemo.SingleFragmentActivity;
import com.obtazo.nemo.model.forum.ForumBoardDto;

public class BoardDetailActivity extends SingleFragmentActivity {
	
	public static class CreateIntent extends Intent {
		/**
		 * The board DTO is the only extra; `BoardDetailFragment` dereferences it without a null
		 * check, so it must not be null.
		 */
		public CreateIntent(Context packageContext, ForumBoardDto boardDto) {
			this.setClass(packageContext, BoardDetailActivity.class);
			this.putExtra(BOARD_DTO, boardDto);
		}
		public static ForumBoardDto getBoardDto(Bundle extras) {
			return (ForumBoardDto) extras.getSerializable(BOARD_DTO);
		}
	}

	private static final String BOARD_DTO = "BOARD_DTO";
	
	@Override
	protected Class<? extends BaseFragment> getFragment() {
		return BoardDetailFragment.class;
	}
	
	@Override
	public boolean hasImageLoader() {
		return true;
	}

	@Override
	protected void onLoggedInCreate(Bundle savedInstanceState) {
		super.onLoggedInCreate(savedInstanceState);
		
		ActionBar actionBar = getSupportActionBar();
		// The fixed title is applied after `super.onLoggedInCreate` has finished its setup.
		actionBar.setTitle(getString(R.string.about_forum_board));
	}

}
