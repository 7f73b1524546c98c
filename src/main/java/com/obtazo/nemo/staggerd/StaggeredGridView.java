/*
 * Lays out a ListAdapter's views in three columns inside a ScrollView, by way of a single Columns
 * child that holds them all. populate keeps the Columns children in step with the adapter,
 * position by position, and runs on setAdapter and on every change the observer hears about.
 * Columns measures each child at the column width with a free height and places it below the
 * column that is shortest so far. It records the positions in lefts and tops, which onLayout then
 * applies.
 */
package com.obtazo.nemo.staggerd;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ScrollView;

/**
 * Vertically scrolling grid whose items keep their own heights: each item, as wide as a column,
 * goes into the column that is shortest so far. The items come from a ListAdapter and are laid
 * out again whenever its data changes.
 */
public class StaggeredGridView extends ScrollView {

  /**
   * Used both for the column width and for the search for the shortest column, so changing it
   * changes both together.
   */
  private static final int COLUMN_COUNT = 3;

  private final Columns columns;
  private ListAdapter adapter;
  private final DataSetObserver observer = new DataSetObserver() {
    @Override
    public void onChanged() {
      populate();
    }

    @Override
    public void onInvalidated() {
      populate();
    }
  };

  public StaggeredGridView(Context context) {
    this(context, null);
  }

  public StaggeredGridView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // The spacing is 2 dp converted to pixels and rounded; at density 1.5 that is 3 px.
    columns = new Columns(context, Math.round(2 * getResources().getDisplayMetrics().density));
    addView(columns, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
  }

  /**
   * The old adapter is unregistered first, so its later changes no longer repopulate this view.
   */
  public void setAdapter(ListAdapter adapter) {
    if (this.adapter != null) {
      this.adapter.unregisterDataSetObserver(observer);
    }
    this.adapter = adapter;
    if (adapter != null) {
      adapter.registerDataSetObserver(observer);
    }
    populate();
  }

  private void populate() {
    // With no adapter the count is 0, so the loop is skipped and the trim below removes every
    // child.
    int count = adapter == null ? 0 : adapter.getCount();
    for (int i = 0; i < count; i++) {
      // The child already at position i is offered back for reuse; when the adapter returns the
      // same view, nothing is added or removed.
      View convertView = i < columns.getChildCount() ? columns.getChildAt(i) : null;
      View view = adapter.getView(i, convertView, columns);
      if (view != convertView) {
        if (convertView != null) {
          columns.removeViewAt(i);
        }
        columns.addView(view, i);
      }
    }
    if (columns.getChildCount() > count) {
      // Children past the adapter's count belong to rows that no longer exist, so they are dropped
      // from the end.
      columns.removeViews(count, columns.getChildCount() - count);
    }
  }

  /**
   * Places its children in COLUMN_COUNT columns, each child at the bottom of the shortest one.
   */
  private static class Columns extends ViewGroup {
    private final int spacing;
    private int[] lefts = new int[0];
    private int[] tops = new int[0];

    Columns(Context context, int spacing) {
      super(context);
      this.spacing = spacing;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int width = MeasureSpec.getSize(widthMeasureSpec);
      // For example, a width of 300 with spacing 2 gives (300 - 8) / 3 = 97 per column. Integer
      // division leaves the 1 px remainder unused at the right.
      int columnWidth = Math.max(0, (width - spacing * (COLUMN_COUNT + 1)) / COLUMN_COUNT);
      int[] heights = new int[COLUMN_COUNT];
      lefts = new int[getChildCount()];
      tops = new int[getChildCount()];
      for (int i = 0; i < getChildCount(); i++) {
        View child = getChildAt(i);
        // UNSPECIFIED lets each child take its natural height at the exact column width.
        child.measure(MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int column = 0;
        // The comparison is strict, so on a tie the lowest column wins. With heights {52, 82, 32},
        // the next child goes to column 2.
        for (int c = 1; c < COLUMN_COUNT; c++) {
          if (heights[c] < heights[column]) {
            column = c;
          }
        }
        // With width 97 and spacing 2, columns 0, 1 and 2 start at x = 2, 101 and 200.
        lefts[i] = spacing + column * (columnWidth + spacing);
        tops[i] = heights[column] + spacing;
        // For example, a child 40 tall placed in a column of height 32 gets top 34, and the column
        // grows to 74.
        heights[column] = tops[i] + child.getMeasuredHeight();
      }
      int height = 0;
      for (int h : heights) {
        height = Math.max(height, h);
      }
      // The bottom spacing is added once below the tallest column; for a tallest column of 82 that
      // gives 84.
      setMeasuredDimension(width, height + spacing);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
      // The bound on lefts.length skips children added after the last measure, which have no
      // position yet.
      for (int i = 0; i < getChildCount() && i < lefts.length; i++) {
        View child = getChildAt(i);
        child.layout(lefts[i], tops[i], lefts[i] + child.getMeasuredWidth(), tops[i] + child.getMeasuredHeight());
      }
    }
  }
}
