/*
 * Shows TongZhi items from NemoManagers.tongZhiDaemon in a load-more list with pull-to-refresh.
 * Each load-more request passes the id of the last item held by the inner adapter to listLatest,
 * then appends the returned page and shows a tutorial view when nothing at all has been loaded.
 * Pulling to refresh, or the fragment becoming visible to the user, only asks the daemon to
 * acknowledgeToLatest and does not reload the list. A broadcast DIRTY event empties the adapter
 * and loads again from the start. The adapter's item list is the single list state read by the
 * loader, the receiver and the row click handlers.
 */
package com.obtazo.nemo.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.CustomSwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtazo.future.IFuture;
import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.tongzhi.TongZhiEvent;
import com.obtazo.nemo.tongzhi.TongZhiItem;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.widget.LoadMoreRecyclerView;
import com.obtazo.volley.toolbox.CircleNetworkImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MainTongZhiView extends BaseFragment {
    /**
     * Upper bound checked before each append, not after it: with 300 items a page of 20 is still
     * added, giving 320, and every later page is then dropped.
     */
    public static final int MAX_TONG_ZHI_COUNT = 300;

    private MainTongZhiAdapter mainTongZhiAdapter;
    private View tutorialView;
    private CustomSwipeRefreshLayout swipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tong_zhi_list, container, false);

        setTitle(getString(R.string.tong_zhi_tab));

        mainTongZhiAdapter = new MainTongZhiAdapter();

        swipeRefreshLayout = (CustomSwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.primary);
        swipeRefreshLayout.setProgressViewOffset(false, 0, NemoUIs.toPixel(getActivity(), 66));
        // The spinner is turned off only once the acknowledge future completes; the rows
        // themselves are not reloaded here.
        swipeRefreshLayout.setOnRefreshListener(() -> addToSession(NemoManagers.tongZhiDaemon.acknowledgeToLatest(true)).whenComplete(() -> swipeRefreshLayout.setRefreshing(false)));

        tutorialView = view.findViewById(R.id.tutorialView);

        LoadMoreRecyclerView loadMoreRecyclerView = (LoadMoreRecyclerView) view.findViewById(R.id.listView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext());
        loadMoreRecyclerView.setLayoutManager(layoutManager);
        loadMoreRecyclerView.setAdapter(mainTongZhiAdapter);
        // Scrolling to the end asks for the next page; startLoading below requests the first one.
        loadMoreRecyclerView.setOnLoadMoreListener(() -> this.tryListTongZhi());

        loadMoreRecyclerView.startLoading();

        return view;
    }

    @Override
    protected List<String> getIntentFilterActions() {
        // BaseFragment registers changeBroadcastReceiver for this action, and the receiver reacts
        // only to DIRTY events within it.
        return Collections.singletonList("com.obtazo.nemo.tongzhi.model.TONG_ZHI_EVENT");
    }

    @Override
    protected BroadcastReceiver getBroadcastReceiver() {
        return changeBroadcastReceiver;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Acknowledges up to the latest item each time the fragment becomes visible, not only
            // on creation.
            addToSession(NemoManagers.tongZhiDaemon.acknowledgeToLatest(true));
        }
    }

    /**
     * Requests are wrapped in throttleOnce under the key "tryListTongZhi". The cursor is
     * findLastTongZhiId, which is null on an empty adapter, so after a clear the request starts
     * again from the first page.
     */
    final IFuture<?> tryListTongZhi() {
        return throttleOnce("tryListTongZhi", () ->
                addToSession(NemoManagers.tongZhiDaemon.listLatest(mainTongZhiAdapter.findLastTongZhiId()).consume((List<TongZhiItem> newResults) -> {
                    boolean hasMore = newResults.isEmpty() ? false : true;

                    // The tutorial appears only when this page and the adapter are both empty, so
                    // an empty page after earlier pages leaves the list shown.
                    if (newResults.isEmpty() && mainTongZhiAdapter.getItemCount() == 0) {
                        tutorialView.setVisibility(View.VISIBLE);
                    } else {
                        tutorialView.setVisibility(View.GONE);
                    }

                    if (hasMore && mainTongZhiAdapter.getItemCount() <= MAX_TONG_ZHI_COUNT) {
                        mainTongZhiAdapter.addAll(newResults);
                    }
                })));
    }

    private class ChangeBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            // Clearing first makes tryListTongZhi send a null cursor, so the list is rebuilt from
            // the first page rather than appended to stale rows.
            if (TongZhiEvent.match(data, TongZhiEvent.DIRTY)) {
                clearAdapter();
                tryListTongZhi();
            }
        }
    }

    private void clearAdapter() {
        mainTongZhiAdapter.clearAll();
    }

    private ChangeBroadcastReceiver changeBroadcastReceiver = new ChangeBroadcastReceiver();

    class MainTongZhiAdapter extends RecyclerView.Adapter<MainTongZhiAdapter.TongZhiViewHolder> {

        private final List<TongZhiItem> tongZhiItems = new ArrayList<>();

        private MainTongZhiAdapter() {}

        public void addAll(List<TongZhiItem> newResults) {
            tongZhiItems.addAll(newResults);
            notifyDataSetChanged();
        }

        /**
         * Gives the paging cursor: the id of the last, most recently appended item, or null when
         * nothing is loaded.
         */
        public String findLastTongZhiId() {
            return tongZhiItems.isEmpty() ? null : tongZhiItems.get(tongZhiItems.size() - 1).getTongZhiId();
        }

        @Override
        public TongZhiViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_tong_zhi, viewGroup, false);
            return new TongZhiViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TongZhiViewHolder viewHolder, final int position) {
            TongZhiItem item = tongZhiItems.get(position);
            item.applyIconImage(viewHolder.image);
            item.setGotoProfileOnClickListener(viewHolder.itemView.getContext(), viewHolder.image);

            viewHolder.content.setText(item.getContent(getActivity()));
            // Relative to the clock at bind time with minimum resolution 0; the text stays as it
            // is until the row is bound again.
            viewHolder.time.setText(DateUtils.getRelativeTimeSpanString(item.getCreateTime(), new Date().getTime(), 0));

            viewHolder.itemView.setOnClickListener(view -> {
                item.handleClick(getActivity());
                NemoManagers.tongZhiDaemon.markAsRead(item);
                notifyItemChanged(position);
            });

            // Selected means unread, which lets the row layout style unread items differently.
            viewHolder.itemView.setSelected(!NemoManagers.tongZhiDaemon.isMarkedAsRead(item));
        }

        @Override
        public int getItemCount() {
            return tongZhiItems.size();
        }

        public void clearAll() {
            tongZhiItems.clear();
            notifyDataSetChanged();
        }

        public class TongZhiViewHolder extends RecyclerView.ViewHolder {

            final CircleNetworkImageView image;
            final TextView content;
            final TextView time;

            public TongZhiViewHolder(View itemView) {
                super(itemView);
                image = (CircleNetworkImageView) itemView.findViewById(R.id.imageView);
                content = (TextView) itemView.findViewById(R.id.contentView);
                time = (TextView) itemView.findViewById(R.id.timeView);
            }
        }
    }
}
