/*
 * Hosts MainTongZhiView as the only fragment of a SingleFragmentActivity screen.
 */
package com.obtazo.nemo.main;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.SingleFragmentActivity;

public class TongZhiActivity extends SingleFragmentActivity {

    @Override
    protected Class<? extends BaseFragment> getFragment() {
        return MainTongZhiView.class;
    }
}
