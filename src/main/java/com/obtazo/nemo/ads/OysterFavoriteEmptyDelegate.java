/*
 * Shows the fixed item_oyster_ad_board_empty layout for the OysterFavoriteEmpty placeholder that
 * OysterAdsFavoriteAdapter holds until its first ad response.
 */
package com.obtazo.nemo.ads;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.nemo.R;
import com.obtazo.nemo.util.AdapterDelegate;

import java.util.List;

public class OysterFavoriteEmptyDelegate implements AdapterDelegate<List<Object>>{
    @Override
    public boolean isForViewType(@NonNull List<Object> items, int position) {
        return items.get(position) instanceof OysterAdsFavoriteAdapter.OysterFavoriteEmpty;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        return new OysterFavoriteEmptyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_oyster_ad_board_empty, parent, false));
    }

    /**
     * Nothing to bind: the placeholder carries no data and the layout never changes.
     */
    @Override
    public void onBindViewHolder(@NonNull List<Object> items, int position, @NonNull RecyclerView.ViewHolder holder) {
    }

    /**
     * Holder with no view references, since nothing in the row changes after inflation.
     */
    class OysterFavoriteEmptyViewHolder extends RecyclerView.ViewHolder{

        public OysterFavoriteEmptyViewHolder(View itemView) {
            super(itemView);
        }
    }
}
