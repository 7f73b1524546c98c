/*
 * Renders Google native content ads in a RecyclerView whose items are Optional-wrapped NativeAd
 * values. The adapter asks isForViewType which item it claims, onCreateViewHolder inflates the
 * content-ad layout, and onBindViewHolder hands the unwrapped ad to NativeContentAdViewHolder.
 */
package com.obtazo.nemo.ads;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.obtazo.nemo.R;
import com.obtazo.nemo.forum.EmptyHolder;
import com.obtazo.nemo.util.AdapterDelegate;
import com.obtazo.nemo.util.Optional;

import java.util.List;

public class NativeContentAdDelegate implements AdapterDelegate<List<Optional<NativeAd>>> {
    @Override
    public boolean isForViewType(@NonNull List<Optional<NativeAd>> items, int position) {
        // Unwraps the Optional before the type test, so an item holding another NativeAd subtype
        // is left to other delegates.
        return items.get(position).get() instanceof NativeContentAd;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        // Inflation failure is absorbed: a blank EmptyHolder is returned instead, and
        // onBindViewHolder later skips it through its instanceof check.
        try {
            return new NativeContentAdViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ad_content, parent, false));
        }catch (Exception e){
            return new EmptyHolder(new View(parent.getContext()));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull List<Optional<NativeAd>> items, int position, @NonNull RecyclerView.ViewHolder holder) {
        if (!(holder instanceof NativeContentAdViewHolder)) {
            return;
        }
        NativeContentAdViewHolder h = (NativeContentAdViewHolder) holder;
        h.onBind((NativeContentAd) items.get(position).get());
    }
}
