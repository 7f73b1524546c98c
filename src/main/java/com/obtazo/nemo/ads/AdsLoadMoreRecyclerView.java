/*
 * A load-more list that wraps any adapter given to setAdapter with the AdsAdapter set earlier and
 * installs the wrapper instead. Call setAdsAdapter before setAdapter; without one, the adapter is
 * installed as given.
 */
package com.obtazo.nemo.ads;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.obtazo.nemo.widget.LoadMoreRecyclerView;

public class AdsLoadMoreRecyclerView extends LoadMoreRecyclerView {

    private AdsAdapter adsAdapter;

    public AdsLoadMoreRecyclerView(Context context) {
        super(context);
    }

    public AdsLoadMoreRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdsLoadMoreRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        if (adsAdapter != null) {
            // The list's adapter becomes the ads wrapper, so item positions seen by the list
            // include ad slots.
            super.setAdapter(adsAdapter.initOriginAdapter(adapter));
        } else {
            super.setAdapter(adapter);
        }
    }

    public void setAdsAdapter(AdsAdapter adsAdapter) {
        this.adsAdapter = adsAdapter;
    }
}
