/*
 * Renders the Oyster ad entry of OysterAdsFavoriteAdapter's mixed list, where items are plain
 * Objects and an ad arrives wrapped in an Optional.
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

import io.elretro.oyster.OysterContentAd;

import java.util.List;

public class OysterFavoriteAdDelegate implements AdapterDelegate<List<Object>> {
    @Override
    public boolean isForViewType(@NonNull List<Object> items, int position) {
        // Checks for Optional first so the cast cannot fail on the placeholder or tips entries; an
        // Optional holding another OysterAd subtype is not claimed.
        return items.get(position) instanceof Optional && ((Optional)items.get(position)).get() instanceof OysterContentAd;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        // Inflation errors produce a blank EmptyHolder, which onBindViewHolder skips.
        try {
            return new OysterFavoriteAdViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_oyster_ad_board, parent, false));
        }catch (Exception e){
            return new EmptyHolder(new View(parent.getContext()));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull List<Object> items, int position, @NonNull RecyclerView.ViewHolder holder) {
        if (!(holder instanceof OysterFavoriteAdViewHolder)) {
            return;
        }
        OysterFavoriteAdViewHolder h = (OysterFavoriteAdViewHolder) holder;
        // Unwraps the Optional and casts to OysterContentAd, matching what isForViewType accepted.
        h.onBind((OysterContentAd) ((Optional) items.get(position)).get());
    }
}
