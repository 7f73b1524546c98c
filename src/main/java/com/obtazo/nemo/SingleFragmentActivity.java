package com.obtazo.nemo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;

/**
 * Hosts one BaseFragment, under its own toolbar where the action bar style asks for one. The
 * intent's extras are handed to the fragment as its arguments.
 */
public abstract class SingleFragmentActivity extends BaseFragmentActivity {

  private BaseFragment fragment;

  protected abstract Class<? extends BaseFragment> getFragment();

  /**
   * @return the title's string id, or 0 to keep the activity's label.
   */
  protected int getTitleId() {
    return 0;
  }

  protected BaseFragment getFragmentInstance() {
    return fragment;
  }

  /**
   * The hosted fragment asks to be closed: the host finishes with it.
   */
  @Override
  protected void close(BaseFragment target) {
    finish();
  }

  @Override
  protected void onLoggedInCreate(Bundle savedInstanceState) {
    if (getActionBarStyle() == ActionBarStyle.TOOLBAR) {
      setContentView(R.layout.activity_single_fragment_toolbar);
    } else {
      FrameLayout container = new FrameLayout(this);
      container.setId(R.id.fragmentContainer);
      setContentView(container);
    }
    if (getTitleId() != 0) {
      setTitle(getTitleId());
    }
    fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    if (fragment == null) {
      fragment = (BaseFragment) Fragment.instantiate(this, getFragment().getName(), getIntent().getExtras());
      getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, fragment).commit();
      getSupportFragmentManager().executePendingTransactions();
    }
  }
}
