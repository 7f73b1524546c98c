/*
 * Hosts EditBoardFragment in a single-fragment activity that has an image loader and the
 * edit-board title. CreateIntent stores the board to edit under a private extra key.
 */
package com.obtazo.nemo.forum;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.R;
import com.obtazo.nemo.SingleFragmentActivity;
import com.obtazo.nemo.model.forum.ForumBoardDto;

public class EditBoardActivity extends SingleFragmentActivity {
	
	public static class CreateIntent extends Intent {
		
		/**
		 * Reads the board back with the same key, so the bundle passed in must hold this intent's
		 * extras.
		 */
		public static ForumBoardDto getBoardDto(Bundle savedInstanceState) {
			return (ForumBoardDto) savedInstanceState.getSerializable(BOARD_DTO);
		}

		private static final String BOARD_DTO = "EDIT_BOARD_DTO";

		public CreateIntent(Context context, ForumBoardDto boardDto) {
			setClass(context, EditBoardActivity.class);
			putExtra(BOARD_DTO, boardDto);
		}

	}
	
	@Override
	protected Class<? extends BaseFragment> getFragment() {
		return EditBoardFragment.class;
	}
	
	@Override
	public boolean hasImageLoader() {
		return true;
	}
	
	@Override
    protected void onLoggedInCreate(Bundle savedInstanceState) {
    	super.onLoggedInCreate(savedInstanceState);
    	
    	// Runs after the superclass setup, which provides the action bar.
    	getSupportActionBar().setTitle(R.string.edit_forum_board_title);
    }

}
