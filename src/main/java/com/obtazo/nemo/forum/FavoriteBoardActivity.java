/*
 * Screen that only hosts MainFavoriteBoardsFragment, supplied to SingleFragmentActivity through
 * getFragment.
 */
package com.obtazo.nemo.forum;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.SingleFragmentActivity;
import com.obtazo.nemo.main.MainFavoriteBoardsFragment;

public class FavoriteBoardActivity extends SingleFragmentActivity {

    @Override
    protected Class<? extends BaseFragment> getFragment() {
        return MainFavoriteBoardsFragment.class;
    }

}
