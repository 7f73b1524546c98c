/*
 * Hosts the main categories screen by giving the single-fragment base activity MainCategoriesView
 * as its fragment and the forum board category string as its title.
 */
package com.obtazo.nemo;

public class MainCategoriesActivity extends SingleFragmentActivity {

    //-------------------------------------------------------------------------
    // implement SingleFragmentActivity
    //-------------------------------------------------------------------------

    @Override
    protected Class<? extends BaseFragment> getFragment() {
        return MainCategoriesView.class;
    }

    @Override
    protected int getTitleId() {
        return R.string.forum_board_category;
    }
}
