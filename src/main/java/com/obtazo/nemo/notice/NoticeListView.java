/*
 * A vertical RecyclerView of notices that owns a NoticeListAdapter and passes list and header
 * updates on to it. init must run before any other method here, because it creates the adapter
 * that the others call.
 */
package com.obtazo.nemo.notice;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.obtazo.nemo.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class NoticeListView extends RecyclerView {

    private final Context context;

    private NoticeListAdapter allNoticesListAdapter;

    public NoticeListView(final Context context, final AttributeSet attr) {
        super(context, attr);
        this.context = context;
    }

    public int getItemType(final int position) {
        return 0;
    }

    /**
     * Starts the adapter with an empty list and a linear vertical layout. The data arrives later
     * through resetAllNotices.
     */
    public void init(final ImageLoader imageLoader) {
        allNoticesListAdapter = new NoticeListAdapter(context, imageLoader, new ArrayList<BaseNotice>());
        this.setLayoutManager(new LinearLayoutManager(context));
        this.setAdapter(allNoticesListAdapter);
    }

    public void notifyDataSetChanged() {
        allNoticesListAdapter.notifyDataSetChanged();
    }

    /**
     * Replaces the adapter's contents and then redraws every row.
     */
    public void resetAllNotices(final List<BaseNotice> allNotices) {
        allNoticesListAdapter.reset(allNotices);
        allNoticesListAdapter.notifyDataSetChanged();
    }

    public void resetHeaderView(final View headerView) {
        allNoticesListAdapter.setHeader(headerView);
    }

}
