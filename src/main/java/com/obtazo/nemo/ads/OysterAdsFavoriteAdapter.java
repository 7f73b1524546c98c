/*
 * Keeps a single ad slot in a favorites list: it starts with an OysterFavoriteEmpty placeholder,
 * and requestAds replaces that entry with the fetched Oyster ad or, when none comes back, a
 * NemoTips marker, then refreshes the row at adsIndexInPage. Three delegates render the three
 * entry kinds, and decideItemEffect returns true for the placeholder, the tips marker and a
 * present Optional.
 */
package com.obtazo.nemo.ads;

import com.obtazo.future.IFuture;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.util.AdapterDelegate;
import com.obtazo.nemo.util.Optional;

import io.elretro.oyster.OysterAd;

import java.util.ArrayList;
import java.util.List;

public class OysterAdsFavoriteAdapter extends AdsAdapter<Object> {
    private int adsIndexInPage;

    public OysterAdsFavoriteAdapter(int adsIndexInPage) {
        super(adsIndexInPage, Integer.MAX_VALUE);
        this.adsIndexInPage = adsIndexInPage;
        // Placeholder so the slot has something to render before the first response arrives.
        ads.add(new OysterFavoriteEmpty());
    }

    @Override
    protected void requestAds() {
        // The throttle key is built from the list size, which is 1 after the constructor and after
        // each response here, giving ads1.
        throttleOnce("ads" + ads.size(),
                () -> {
                    IFuture<Void> future = NemoManagers.adsDaemon.requestOysterAds().consume(o -> {
                        Optional<OysterAd> oysterAdOptional = o;
                        // Clearing first leaves exactly one entry, dropping the placeholder or the
                        // previous result.
                        ads.clear();
                        if(oysterAdOptional.isPresent()) {
                            ads.add(oysterAdOptional);
                        }else{
                            ads.add(new NemoTips());
                        }
                        notifyItemChanged(adsIndexInPage);
                    });
                    // Registered with futureSession and also returned, so throttleOnce receives
                    // the pending request.
                    futureSession.add(future);
                    return future;
                }
        );
    }

    @Override
    protected List<AdapterDelegate<List<Object>>> adapterDelegates() {
        List<AdapterDelegate<List<Object>>> result = new ArrayList<>();
        result.add(new OysterFavoriteEmptyDelegate());
        result.add(new OysterFavoriteAdDelegate());
        result.add(new NemoTipsDelegate());
        return result;
    }

    @Override
    protected boolean decideItemEffect(Object object) {
        if(object instanceof Optional) {
            return ((Optional) object).isPresent() ;
        }else if(object instanceof OysterFavoriteEmpty ||
                object instanceof NemoTips) {
            return true;
        }else
            return false;
    }


    class OysterFavoriteEmpty {
    }
}
