/*
 * Adapter delegate for ad slots holding a NativeAppInstallAd: it inflates the app-install layout
 * and hands binding to NativeAppInstallAdViewHolder. isForViewType calls get() on the Optional
 * without checking it. It relies on AdsAdapter consulting delegates only for indexes that passed
 * decideItemEffect, which NativeAdsAdapter ties to presence. If inflation throws, an EmptyHolder
 * is created instead and binding skips it.
 */
package com.obtazo.nemo.ads;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.obtazo.nemo.R;
import com.obtazo.nemo.forum.EmptyHolder;
import com.obtazo.nemo.util.AdapterDelegate;
import com.obtazo.nemo.util.Optional;

import java.util.List;

public class NativeAppInstallAdDelegate implements AdapterDelegate<List<Optional<NativeAd>>> {

    @Override
    public boolean isForViewType(@NonNull List<Optional<NativeAd>> items, int position) {
        return items.get(position).get() instanceof NativeAppInstallAd;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        RecyclerView.ViewHolder holder;
        try {
            holder = new NativeAppInstallAdViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ad_app_install, parent, false));
        } catch (Exception e) {
            // An inflation failure degrades to a blank view instead of crashing the list.
            holder = new EmptyHolder(new View(parent.getContext()));
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull List<Optional<NativeAd>> items, int position, @NonNull RecyclerView.ViewHolder holder) {
        // Skips the EmptyHolder made when inflation failed, since there are no ad views to fill.
        if (!(holder instanceof NativeAppInstallAdViewHolder)) {
            return;
        }
        NativeAppInstallAdViewHolder vh = (NativeAppInstallAdViewHolder) holder;
        NativeAppInstallAd ad = (NativeAppInstallAd) items.get(position).get();
        vh.onBind(ad);
    }
}
