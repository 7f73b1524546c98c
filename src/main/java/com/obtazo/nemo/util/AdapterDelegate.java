package com.obtazo.nemo.util;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * One kind of item of a RecyclerView adapter: says whether it handles the item at a position, and
 * makes and binds its view holders.
 */
public interface AdapterDelegate<T> {

  boolean isForViewType(@NonNull T items, int position);

  @NonNull
  RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent);

  void onBindViewHolder(@NonNull T items, int position, @NonNull RecyclerView.ViewHolder holder);
}
