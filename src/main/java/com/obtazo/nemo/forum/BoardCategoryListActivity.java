/*
 * Hosts BoardCategoryListFragment as its single fragment and turns on the image loader. Once the
 * user is logged in, it titles the action bar with the board category list string.
 */
package com.obtazo.nemo.forum;

import android.os.Bundle;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.R;
import com.obtazo.nemo.SingleFragmentActivity;

public class BoardCategoryListActivity extends SingleFragmentActivity {

  @Override
  protected Class<? extends BaseFragment> getFragment() {
    return BoardCategoryListFragment.class;
  }

  @Override
  public boolean hasImageLoader() {
    return true;
  }

  @Override
  protected void onLoggedInCreate(Bundle savedInstanceState) {
    super.onLoggedInCreate(savedInstanceState);
    getSupportActionBar().setTitle(getString(R.string.board_category_list));
  }

}
