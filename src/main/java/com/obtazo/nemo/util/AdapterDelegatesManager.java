package com.obtazo.nemo.util;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands a RecyclerView adapter's work to the delegate registered for each view type. The first
 * delegate added that handles an item decides its view type.
 */
public class AdapterDelegatesManager<T> {

  private final SparseArray<AdapterDelegate<T>> delegates = new SparseArray<AdapterDelegate<T>>();
  private final List<Integer> addedViewTypes = new ArrayList<Integer>();

  public AdapterDelegatesManager<T> addDelegate(int viewType, AdapterDelegate<T> delegate) {
    if (delegates.get(viewType) != null) {
      throw new IllegalArgumentException("view type " + viewType + " already has a delegate");
    }
    delegates.put(viewType, delegate);
    addedViewTypes.add(viewType);
    return this;
  }

  /**
   * @throws IllegalArgumentException when no delegate handles the item
   */
  public int getItemViewType(T items, int position) {
    for (int viewType : addedViewTypes) {
      if (delegates.get(viewType).isForViewType(items, position)) {
        return viewType;
      }
    }
    throw new IllegalArgumentException("no delegate for the item at " + position);
  }

  /**
   * Null when no delegate is registered for the view type.
   */
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    AdapterDelegate<T> delegate = delegates.get(viewType);
    return delegate == null ? null : delegate.onCreateViewHolder(parent);
  }

  /**
   * Binds through the delegate of the holder's view type; false when there is none, or the
   * position is not an item.
   */
  public boolean onBindViewHolder(T items, int position, RecyclerView.ViewHolder holder) {
    AdapterDelegate<T> delegate = delegates.get(holder.getItemViewType());
    if (delegate == null || position < 0) {
      return false;
    }
    delegate.onBindViewHolder(items, position, holder);
    return true;
  }
}
