/*
 * Single-fragment screen that hosts SearchBoardFragment under the search title and asks the base
 * class for an image loader. The action-bar home button finishes the activity; other menu items go
 * to the superclass.
 */
package com.obtazo.nemo.forum;

import android.os.Bundle;
import android.view.MenuItem;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.R;
import com.obtazo.nemo.SingleFragmentActivity;

public class SearchBoardActivity extends SingleFragmentActivity {

  @Override
  protected int getTitleId() {
    return R.string.action_item_search;
  }

  @Override
  protected Class<? extends BaseFragment> getFragment() {
    return SearchBoardFragment.class;
  }

  @Override
  public boolean hasImageLoader() {
    return true;
  }

  @Override
  protected void onLoggedInCreate(Bundle savedInstanceState) {
    super.onLoggedInCreate(savedInstanceState);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      // The up button acts like back by finishing, and returns true so no other handler runs for
      // it.
      case android.R.id.home:
        finish();
        handled = true;
        break;
      default:
        handled = super.onOptionsItemSelected(item);
        break;
    }
    return handled;
  }

}
