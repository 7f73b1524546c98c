/*
 * Fills AdsAdapter slots with native ads fetched through the app's ads daemon, each held as an
 * Optional. An empty Optional fails decideItemEffect, so its slot renders empty. Content ads and
 * app-install ads each get a delegate, with view types -1 and -2 in that order.
 */
package com.obtazo.nemo.ads;

import com.google.android.gms.ads.formats.NativeAd;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.util.AdapterDelegate;
import com.obtazo.nemo.util.Optional;

import java.util.ArrayList;
import java.util.List;

public class NativeAdsAdapter extends AdsAdapter<Optional<NativeAd>> {

    public NativeAdsAdapter(int adsIndexInPage, int itemsPerPage) {
        super(adsIndexInPage, itemsPerPage);
    }

    @Override
    protected List<AdapterDelegate<List<Optional<NativeAd>>>> adapterDelegates() {
        List<AdapterDelegate<List<Optional<NativeAd>>>> adapterDelegates = new ArrayList<>();
        adapterDelegates.add(new NativeContentAdDelegate());
        adapterDelegates.add(new NativeAppInstallAdDelegate());
        return adapterDelegates;
    }

    @Override
    protected void requestAds() {
        // The task name is keyed by the current count, e.g. "ads2" while two results are held, so
        // repeated requests for the same next slot share one name.
        throttleOnce("ads" + ads.size(), () -> {
            IFuture<Void> future = NemoManagers.adsDaemon
                    .requestAds(true, true)
                    .consume(ads::add);
            // Registered with the adapter's future session alongside being returned to the
            // throttler.
            futureSession.add(future);
            return future;
        });
    }

    @Override
    protected boolean decideItemEffect(Optional<NativeAd> item) {
        return item.isPresent();
    }
}
