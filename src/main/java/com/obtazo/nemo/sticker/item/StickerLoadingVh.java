/*
 * Placeholder row inflated from the loading layout; the adapter shows it at position 1 while its
 * sticker list is empty and never binds it.
 */
package com.obtazo.nemo.sticker.item;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.obtazo.nemo.R;

public class StickerLoadingVh extends RecyclerView.ViewHolder {

    public StickerLoadingVh(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sticker_item_loading, parent, false));
    }
}
