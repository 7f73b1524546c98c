/*
 * Hosts SearchCubieIdFragment and exposes the launching intent's data string, so the fragment can
 * tell an opened friend link from a manual search; a blank or absent data string counts as no
 * link.
 */
package com.obtazo.nemo.friend;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.SingleFragmentActivity;

import org.apache.commons.lang3.StringUtils;

public class SearchCubieIdActivity extends SingleFragmentActivity {
    @Override
    protected Class<? extends BaseFragment> getFragment() {
        return SearchCubieIdFragment.class;
    }

    @Override
    public boolean hasImageLoader() {
        return true;
    }

    public boolean hasFriendUrl() {
        return !StringUtils.isBlank(getIntent().getDataString());
    }

    public String getAddFriendUrl() {
        return getIntent().getDataString();
    }
}
