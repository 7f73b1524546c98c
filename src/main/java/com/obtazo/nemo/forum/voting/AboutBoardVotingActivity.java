/*
 * Hosts AboutBoardVotingFragment inside a SingleFragmentActivity titled with
 * apply_for_create_board_title, and supplies the intent class that opens it.
 */
package com.obtazo.nemo.forum.voting;

import android.content.Context;
import android.content.Intent;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.R;
import com.obtazo.nemo.SingleFragmentActivity;

public class AboutBoardVotingActivity extends SingleFragmentActivity {
  /**
   * Request code the fragment passes when it starts CreateBoardVotingActivity, and checks again in
   * onActivityResult.
   */
  public static final int CREATE_BOARD_VOTING = 1;

  public static class CreateIntent extends Intent {
    public CreateIntent(Context context) {
      super(context, AboutBoardVotingActivity.class);
    }
  }

  @Override
  protected Class<? extends BaseFragment> getFragment() {
    return AboutBoardVotingFragment.class;
  }

  @Override
  protected int getTitleId() {
    return R.string.apply_for_create_board_title;
  }
}
