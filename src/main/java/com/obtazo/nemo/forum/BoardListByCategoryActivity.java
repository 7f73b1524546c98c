/*
 * Shows the boards of one category. CreateIntent carries the category as its enum name under a
 * fixed extra key. Once the user is logged in, the activity reads that name back, turns it into a
 * BoardCategory, and titles the action bar with the string its i18n key names.
 */
package com.obtazo.nemo.forum;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import android.view.Window;
import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.SingleFragmentActivity;
import com.obtazo.nemo.model.forum.BoardCategory;
import com.obtazo.nemo.util.Contexts;

public class BoardListByCategoryActivity extends SingleFragmentActivity {

  public static class CreateIntent extends Intent {

    private static final String BOARD_CATEGORY = "BOARD_CATEGORY";

    public static String getBoardCategory(Bundle extras) {
      return extras.getString(BOARD_CATEGORY);
    }

    public CreateIntent(Context context, String boardCategory) {
      setClass(context, BoardListByCategoryActivity.class);
      putExtra(BOARD_CATEGORY, boardCategory);
    }
  }

  @Override
  protected void beforeOnCreate() {
    super.beforeOnCreate();
    // Runs in beforeOnCreate because Android requires window features to be requested before the
    // content view is set.
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
  }

  @Override
  protected Class<? extends BaseFragment> getFragment() {
    return BoardListByCategoryFragment.class;
  }

  @Override
  public boolean hasImageLoader() {
    return true;
  }

  @Override
  protected void onLoggedInCreate(Bundle savedInstanceState) {
    super.onLoggedInCreate(savedInstanceState);
    String boardCategory = CreateIntent.getBoardCategory(getIntent().getExtras());
    // Enum.valueOf throws if the extra is null or is not the name of a BoardCategory constant.
    int strResId = Contexts.getStringResourceId(this, BoardCategory.valueOf(boardCategory).i18NKey());
    getSupportActionBar().setTitle(getString(strResId));
  }

}
