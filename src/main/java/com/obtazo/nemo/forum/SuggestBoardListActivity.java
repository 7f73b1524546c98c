/*
 * Hosts SuggestedBoardListFragment as its single screen content and reports ActionBarStyle.NO as
 * its action bar style.
 */
package com.obtazo.nemo.forum;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.BaseFragmentActivity;
import com.obtazo.nemo.SingleFragmentActivity;

public class SuggestBoardListActivity extends SingleFragmentActivity {
    @Override
    protected Class<? extends BaseFragment> getFragment() {
        return SuggestedBoardListFragment.class;
    }

    @Override
    protected BaseFragmentActivity.ActionBarStyle getActionBarStyle() {
        return ActionBarStyle.NO;
    }
}
