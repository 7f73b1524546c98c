/*
 * Builds a plain row whose every tap starts the Google Play intent from ExternalIntents, passing
 * null as its second argument and using the row's own context.
 */
package com.obtazo.nemo.forum;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obtazo.nemo.util.ExternalIntents;

public class UnknownArticleViewHolder extends RecyclerView.ViewHolder {
  public UnknownArticleViewHolder(View itemView) {
    super(itemView);
    itemView.setOnClickListener(v -> {
      Intent intent = ExternalIntents.createGooglePlayIntent(itemView.getContext(), null);
      itemView.getContext().startActivity(intent);
    });
  }
}
