/*
 * A RecyclerView that wraps any adapter given to setAdapter with the AdsAdapter set earlier and
 * installs the wrapper instead; without one, the adapter is used as given. Each constructor turns
 * off the item view cache.
 */
package com.obtazo.nemo.ads;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class AdsRecyclerView extends RecyclerView {

    private AdsAdapter adsAdapter;

    public AdsRecyclerView(Context context) {
        super(context);
        init();
    }

    public AdsRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AdsRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (adsAdapter != null) {
            super.setAdapter(adsAdapter.initOriginAdapter(adapter));
        } else {
            super.setAdapter(adapter);
        }
    }

    private void init() {
        // With a cache size of zero, views scrolled off go straight to the recycled pool and are
        // bound again when reused, so an ad slot is never shown from a stale cached view.
        setItemViewCacheSize(0);
    }

    public void setAdsAdapter(AdsAdapter adsAdapter) {
        this.adsAdapter = adsAdapter;
    }
}
