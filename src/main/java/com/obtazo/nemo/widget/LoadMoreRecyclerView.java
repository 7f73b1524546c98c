package com.obtazo.nemo.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.obtazo.future.IFuture;

/**
 * A RecyclerView that asks its listener for more items when the user scrolls near the end, one
 * load at a time: the next load waits until the future of the last one is done. A load that adds
 * no item means the end is reached, and scrolling asks no more until startLoading is called.
 */
public class LoadMoreRecyclerView extends RecyclerView {

  public interface OnLoadMoreListener {
    IFuture<?> onLoadMore();
  }

  /** Items left below the last visible one when the next load starts. */
  private static final int THRESHOLD = 5;

  private OnLoadMoreListener onLoadMoreListener;
  private boolean loading;
  private boolean reachedEnd;
  private int loadCount;

  public LoadMoreRecyclerView(Context context) {
    super(context);
    init();
  }

  public LoadMoreRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public LoadMoreRecyclerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {
    addOnScrollListener(new OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (!reachedEnd && isNearEnd()) {
          loadMore();
        }
      }
    });
  }

  public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
    this.onLoadMoreListener = onLoadMoreListener;
  }

  /**
   * Loads now, and goes on loading while the items do not fill the list; e.g. for the first page
   * or after the items were cleared. A load still under way is no longer waited for.
   */
  public void startLoading() {
    reachedEnd = false;
    loading = false;
    loadCount++;
    loadMore();
  }

  private void loadMore() {
    if (loading || onLoadMoreListener == null) {
      return;
    }
    final int countBefore = itemCount();
    final int thisLoad = ++loadCount;
    IFuture<?> future = onLoadMoreListener.onLoadMore();
    if (future == null) {
      return;
    }
    loading = true;
    future.whenComplete(new Runnable() {
      @Override
      public void run() {
        if (thisLoad != loadCount) {
          return;
        }
        loading = false;
        if (itemCount() <= countBefore) {
          reachedEnd = true;
        } else {
          post(new Runnable() {
            @Override
            public void run() {
              if (!loading && !reachedEnd && isNearEnd()) {
                loadMore();
              }
            }
          });
        }
      }
    });
  }

  private int itemCount() {
    Adapter adapter = getAdapter();
    return adapter == null ? 0 : adapter.getItemCount();
  }

  /**
   * False until the items are laid out; RecyclerView reports a scroll of 0 after each layout, so
   * the check runs again then.
   */
  private boolean isNearEnd() {
    int count = itemCount();
    if (count == 0 || getChildCount() == 0) {
      return false;
    }
    View last = getChildAt(getChildCount() - 1);
    int lastPosition = getChildAdapterPosition(last);
    return lastPosition == NO_POSITION || lastPosition >= count - 1 - THRESHOLD;
  }
}
