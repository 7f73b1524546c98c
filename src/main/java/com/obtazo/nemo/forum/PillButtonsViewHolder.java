/*
 * Row holder for two pill buttons: tapping the favorite-boards button or the categories button
 * starts the matching activity from the row's context.
 */
package com.obtazo.nemo.forum;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obtazo.nemo.MainCategoriesActivity;
import com.obtazo.nemo.R;

public class PillButtonsViewHolder extends RecyclerView.ViewHolder {

    public PillButtonsViewHolder(View itemView) {
        super(itemView);

        // The listeners capture the context of the inflated row, which is read once when the
        // holder is built.
        Context context = itemView.getContext();

        itemView.findViewById(R.id.favoriteBoardBtn).setOnClickListener(v -> context.startActivity(new Intent(context, FavoriteBoardActivity.class)));
        itemView.findViewById(R.id.categoryBtn).setOnClickListener(v -> context.startActivity(new Intent(context, MainCategoriesActivity.class)));
    }
}
