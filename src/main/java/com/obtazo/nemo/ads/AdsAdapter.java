/*
 * Wraps an origin adapter and interleaves one ad slot per page. Positions are grouped in blocks of
 * itemsPerPage + 1, the position at offset adsIndexInPage in each block is a slot, and the block
 * number is the index into ads. An observer on the origin re-issues its notifications at shifted
 * positions and asks for more ads whenever fewer ads than pages + 1 are held. A slot with no
 * loaded ad, or one rejected by decideItemEffect, gets an empty view of type
 * ADS_NOT_FOUND_AD_VIEW_TYPE. initOriginAdapter must run before the adapter is used, since every
 * override reads originAdapter.
 */
package com.obtazo.nemo.ads;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.future.FutureSession;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.forum.EmptyHolder;
import com.obtazo.nemo.util.AdapterDelegate;
import com.obtazo.nemo.util.AdapterDelegatesManager;
import com.obtazo.nemo.util.MoreFutures;
import com.obtazo.nemo.util.TaskThrottler;

import java.util.ArrayList;
import java.util.List;

public abstract class AdsAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type for slots that render as an empty view; delegate view types are counted down from
     * -1 in the constructor instead.
     */
    public static final int ADS_NOT_FOUND_AD_VIEW_TYPE = -999;
    protected final FutureSession futureSession = new FutureSession();

    /**
     * Sentinels returned by findAdIndex: NOT_AD marks a content position, NOT_FOUND_AD marks a
     * slot without a usable ad. NOT_FOUND_AD is also the first delegate view type.
     */
    private static final int NOT_AD = -2;
    private static final int NOT_FOUND_AD = -1;

    private RecyclerView.Adapter<RecyclerView.ViewHolder> originAdapter;

    private int itemsPerPage = 20;
    private int adsIndexInPage = 3;

    private TaskThrottler taskThrottler;
    protected final List<T> ads = new ArrayList<>();
    private final AdapterDelegatesManager<List<T>> delegatesManager;

    public AdsAdapter(int adsIndexInPage, int itemsPerPage) {
        this.adsIndexInPage = adsIndexInPage;
        this.itemsPerPage = itemsPerPage;

        this.delegatesManager = new AdapterDelegatesManager<>();
        // adapterDelegates() runs during construction, before subclass fields are set, and is
        // called once per loop step, so it must return the same delegates in the same order each
        // time. The i-th delegate gets view type -1 - i, e.g. -1 and -2 for two delegates.
        for (int i = 0; i < adapterDelegates().size(); i++) {
            delegatesManager.addDelegate(NOT_FOUND_AD - i, adapterDelegates().get(i));
        }
    }

    public final AdsAdapter initOriginAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {
        this.originAdapter = adapter;
        this.originAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();

                // Example: with itemsPerPage 20 and 45 origin items, page is 2, so ads are
                // requested until three are held.
                int page = AdsAdapter.this.originAdapter.getItemCount() / itemsPerPage;
                if (ads.size() < page + 1) {
                    requestAds();
                }
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                super.onItemRangeChanged(positionStart, itemCount, payload);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                // Positions are shifted past the ad slots; a slot inside the range is bound again
                // with it.
                int start = resolveAdsCount(positionStart);
                notifyItemRangeChanged(start, resolveAdsCount(positionStart + itemCount) - start);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                // Ad slots keep their positions: the items and any new slots are inserted at the
                // shifted start, and the content after them, moved past fixed slots, is bound again.
                int start = resolveAdsCount(positionStart);
                int added = getItemCount() - resolveAdsCount(AdsAdapter.this.originAdapter.getItemCount() - itemCount);
                notifyItemRangeInserted(start, added);
                notifyItemRangeChanged(start + added, getItemCount() - start - added);

                // Pages added here want their ads as after a full change.
                if (ads.size() < AdsAdapter.this.originAdapter.getItemCount() / itemsPerPage + 1) {
                    requestAds();
                }
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                // As for inserts: the items and any vanished slots go from the shifted start, and
                // the content moved back past fixed slots is bound again.
                int start = resolveAdsCount(positionStart);
                int removed = resolveAdsCount(AdsAdapter.this.originAdapter.getItemCount() + itemCount) - getItemCount();
                notifyItemRangeRemoved(start, removed);
                notifyItemRangeChanged(start, getItemCount() - start);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyDataSetChanged();
            }
        });
        // Starts the first ad request as soon as an origin is attached.
        requestAds();
        return this;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A null result means the type belongs to no ad delegate, so it is either the empty-slot
        // type or one of the origin's own types.
        RecyclerView.ViewHolder viewHolder = delegatesManager.onCreateViewHolder(parent, viewType);
        if (viewHolder == null) {
            if (viewType == ADS_NOT_FOUND_AD_VIEW_TYPE)
                viewHolder = new EmptyHolder(new View(parent.getContext()));
            else
                viewHolder = originAdapter.onCreateViewHolder(parent, viewType);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        boolean adFounded = delegatesManager.onBindViewHolder(ads, findAdIndex(position), holder);
        // Content positions yield NOT_AD, which no delegate binds, so they fall through to the
        // origin at the real index; empty slots have nothing to bind.
        if (!adFounded && !(holder instanceof EmptyHolder)) {
            originAdapter.onBindViewHolder(holder, resolveRealIndex(position));
        }
    }

    private int findAdIndex(int position) { // if return value < 0, it means position is not ADs.
        // This local shadows the field and holds the offset inside the block. Example:
        // itemsPerPage 20, adsIndexInPage 3: position 24 gives offset 3, so it is slot 1 and is
        // usable only if ads has a second entry that passes decideItemEffect.
        int adsIndexInPage = position % (itemsPerPage + 1);
        int adsIndex;
        if (adsIndexInPage == this.adsIndexInPage) {
            adsIndex = position / (itemsPerPage + 1);
            if (ads.size() > adsIndex) {
                if (!decideItemEffect(ads.get(adsIndex))) {
                    adsIndex = NOT_FOUND_AD;
                }
            } else {
                adsIndex = NOT_FOUND_AD;
            }
        } else {
            adsIndex = NOT_AD;
        }
        return adsIndex;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        originAdapter.onAttachedToRecyclerView(recyclerView);
    }

    private int resolveRealIndex(int position) {
        // Subtracts one slot per full block before this position, plus this block's slot if the
        // position lies past it. Example (20 per page, slot at 3): position 25 is page 1, offset
        // 4, so it maps to 25 - 1 - 1 = 23; position 2 maps to 2.
        int page = position / (itemsPerPage + 1);
        int pageIndex = position % (itemsPerPage + 1);
        int index;
        if (pageIndex >= adsIndexInPage) {
            index = position - page - 1;
        } else {
            index = position - page;
        }
        return index;
    }

    /**
     * The positions taken by the first myItemCount origin items with their ad slots; origin
     * changes from myItemCount on start there.
     */
    private int resolveAdsCount(int myItemCount) {
        int numberWithAds;
        if (myItemCount <= 0)
            numberWithAds = 0;
        else {
            // Example (20 per page, slot at 3): 23 items give page 1 and pageIndex 3, so 23 + 1 +
            // 1 = 25 positions. With 22 items pageIndex is 2 and the last page's slot is not yet
            // counted, giving 23.
            int page = (int) Math.ceil((float) myItemCount / itemsPerPage) - 1;
            int pageIndex = (myItemCount - (itemsPerPage * (page)));
            numberWithAds = myItemCount + page;
            if (pageIndex >= adsIndexInPage) {
                numberWithAds++;
            }
        }
        return numberWithAds;
    }

    @Override
    public int getItemViewType(int position) {
        int delegateNewViewType;
        int adIndex = findAdIndex(position);
        // A non-negative index means a loaded ad that passed decideItemEffect. If the delegates
        // manager throws for it, the slot renders empty instead of failing the layout.
        if (adIndex >= 0) {
            try {
                delegateNewViewType = delegatesManager.getItemViewType(ads, adIndex);
            } catch (Exception e) {

                delegateNewViewType = ADS_NOT_FOUND_AD_VIEW_TYPE;
            }
        } else if (adIndex != NOT_FOUND_AD) {
            delegateNewViewType = originAdapter.getItemViewType(resolveRealIndex(position));
        } else {
            delegateNewViewType = ADS_NOT_FOUND_AD_VIEW_TYPE;
        }
        return delegateNewViewType;
    }

    @Override
    public int getItemCount() {
        return resolveAdsCount(originAdapter.getItemCount());
    }

    /**
     * Returning false makes the slot render as an empty view even though an entry exists in ads.
     */
    protected abstract boolean decideItemEffect(T item);

    /**
     * Called on attach, on full changes and on inserts that add pages; implementations are
     * expected to append to ads.
     */
    protected abstract void requestAds();

    protected abstract List<AdapterDelegate<List<T>>> adapterDelegates();

    protected IFuture<Void> throttleOnce(String taskName, MoreFutures.Supplier<IFuture<?>> task) {
        // The throttler is created on first use and then shared by all task names of this adapter.
        if (taskThrottler == null) taskThrottler = new TaskThrottler();
        return taskThrottler.once(taskName, task);
    }
}
