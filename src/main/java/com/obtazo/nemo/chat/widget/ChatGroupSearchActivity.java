/*
 * Activity that only hosts ChatGroupSearchFragment through the single-fragment base class.
 */
package com.obtazo.nemo.chat.widget;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.SingleFragmentActivity;

public class ChatGroupSearchActivity extends SingleFragmentActivity {

    @Override
    protected Class<? extends BaseFragment> getFragment() {
        return ChatGroupSearchFragment.class;
    }

}
