/*
 * Renders Oyster content ads for lists of Optional-wrapped OysterAd items, inflating
 * item_oyster_ad_content and binding the unwrapped ad through OysterContentAdViewHolder.
 */
package com.obtazo.nemo.ads;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.nemo.R;
import com.obtazo.nemo.forum.EmptyHolder;
import com.obtazo.nemo.util.AdapterDelegate;
import com.obtazo.nemo.util.Optional;

import io.elretro.oyster.OysterAd;
import io.elretro.oyster.OysterContentAd;

import java.util.List;

public class OysterContentAdDelegate implements AdapterDelegate<List<Optional<OysterAd>>> {
    @Override
    public boolean isForViewType(@NonNull List<Optional<OysterAd>> items, int position) {
        // Only items whose wrapped ad is an OysterContentAd are claimed here.
        return items.get(position).get() instanceof OysterContentAd;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        // A failed inflation yields a blank EmptyHolder, which onBindViewHolder then ignores
        // through its instanceof check.
        try {
            return new OysterContentAdViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_oyster_ad_content, parent, false));
        }catch (Exception e){
            return new EmptyHolder(new View(parent.getContext()));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull List<Optional<OysterAd>> items, int position, @NonNull RecyclerView.ViewHolder holder) {
        if (!(holder instanceof OysterContentAdViewHolder)) return;
        OysterContentAdViewHolder h = (OysterContentAdViewHolder) holder;
        // The cast relies on isForViewType having accepted this position as an OysterContentAd.
        h.onBind((OysterContentAd) items.get(position).get());
    }
}
