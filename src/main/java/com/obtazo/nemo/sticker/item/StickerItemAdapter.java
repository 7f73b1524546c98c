/*
 * Backs the sticker-item screen's RecyclerView with a header at position 0, then either one
 * loading row (while no stickers are known) or one thumbnail row per sticker, then a footer as the
 * last row. refreshStickerItem and refreshStickers supply the item and its sticker list. The on...
 * callbacks match incoming item codes or SKU ids against the current item and redraw the header,
 * or every row, when they match. Two flags, purchaseRpcStarted and canLimitedTimeOffer, carry
 * purchase state into each header bind. The limited-time-offer click runs a background RPC that
 * updates the second flag and starts the package download when the offer is granted.
 */
package com.obtazo.nemo.sticker.item;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.sticker.StickerDto;
import com.obtazo.nemo.model.sticker.StickerItemDto;
import com.obtazo.nemo.model.sticker.StickerPackageDto;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.RpcAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

class StickerItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final ImageLoader imageLoader;
    /**
     * Null selects the free header; otherwise the paid header is built with this flow and the
     * limited-time-offer click handler.
     */
    private final @Nullable StickerItemActivity.BillingFlow billingFlow;
    private final StickerItemActivity.OnStickerClickListener onStickerClickListener;

    /**
     * getItemViewType returns a constant's ordinal and onCreateViewHolder indexes values() with
     * it, so view type ints exist only as positions in this enum.
     */
    private enum ViewHolderType {HEADER, ITEM, LOADING, FOOTER}

    private static final int HEADER_POSITION = 0;

    private StickerItemDto itemDto;
    private StickerPackageDto stickerPackageDto;
    /**
     * The adapter's own list, refilled by refreshStickers; while it is empty, a loading row takes
     * position 1.
     */
    private List<StickerDto> stickers = new ArrayList<>();
    /**
     * Set when a purchase RPC for this item's product starts and cleared when it succeeds; passed
     * to every header bind.
     */
    private boolean purchaseRpcStarted = false;
    /**
     * Starts true; it is cleared while a limited-time-offer RPC runs or after the offer is
     * granted, and restored on failure or a false result.
     */
    private boolean canLimitedTimeOffer = true;

    public StickerItemAdapter(ImageLoader imageLoader,
                              @Nullable StickerItemActivity.BillingFlow billingFlow,
                              StickerItemActivity.OnStickerClickListener onStickerClickListener) {
        this.imageLoader = imageLoader;
        this.billingFlow = billingFlow;
        this.onStickerClickListener = onStickerClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        ViewHolderType viewHolderType = ViewHolderType.values()[viewType];
        switch (viewHolderType) {
            case HEADER:
                if (billingFlow == null) { // without a billing flow the item is shown as free
                    vh = new FreeStickerItemHeaderVh(parent, imageLoader);
                } else {
                    vh = new PaidStickerItemHeaderVh(parent, imageLoader, billingFlow, this::onClickLimitedFree);
                }
                break;
            case ITEM:
                vh = new StickerItemThumbnailVh(parent);
                break;
            case LOADING:
                vh = new StickerLoadingVh(parent);
                break;
            case FOOTER:
                vh = new StickerItemFooterVh(parent);
                break;
        }
        return vh;
    }

    /**
     * Logs the click, then runs an RPC that claims the offer for the current user and the item's
     * product; it reads itemDto, so the item must already be set.
     */
    final void onClickLimitedFree(View view) {
        AnalyticsServices.getInstance().clickOnStickerItemButton(itemDto.getCode(),
                "limitedTimeOffer", "cubie");
        new RpcAsyncTask<Void, Void, Boolean>(view.getContext(), true) {
            @Override
            protected Boolean doInBackground(Void... params) throws AsyncException, DomainException {
                return NemoManagers.purchaseManager.limitedTimeOfferSticker(NemoManagers.pref.getUid(),
                        itemDto.getProductId());
            }

            @Override
            protected void onPreExecute() {
                // Runs before the request: the offer flag goes false and the package is marked as
                // downloading until a result arrives.
                canLimitedTimeOffer = false;
                NemoManagers.stickerManager.setStickerPackageDownloadingBegin(itemDto.getCode());
            }

            @Override
            protected void postExecute() {
            }

            @Override
            protected void postExecuteFail(AsyncException ex) {
                // Both failure paths undo the pre-execute steps, re-enabling the offer and ending
                // the downloading state, before showing the retry toast.
                canLimitedTimeOffer = true;
                NemoManagers.stickerManager.setStickerPackageDownloadingEnd(itemDto.getCode());
                NemoUIs.showToast(view.getContext(), R.string.error_please_try_later);
            }

            @Override
            protected void postExecuteFail(DomainException ex) {
                canLimitedTimeOffer = true;
                NemoManagers.stickerManager.setStickerPackageDownloadingEnd(itemDto.getCode());
                NemoUIs.showToast(view.getContext(), R.string.error_please_try_later);
            }

            @Override
            protected void postExecuteSuccess(Boolean limitedTimeOfferSuccess) {
                // true means the offer was granted, so the flag stays false and the package
                // download starts; false re-enables the offer and shows the retry toast.
                if (limitedTimeOfferSuccess) {
                    canLimitedTimeOffer = false;
                    NemoManagers.stickerDaemon.downloadStickerPackage(itemDto);
                } else {
                    canLimitedTimeOffer = true;
                    NemoUIs.showToast(view.getContext(), R.string.error_please_try_later);
                }
            }
        }.execute();
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatch is by holder class; StickerLoadingVh has no bind call and stays as inflated.
        if (holder instanceof AbstractStickerItemHeaderVh) {
            ((AbstractStickerItemHeaderVh) holder).bind(itemDto, purchaseRpcStarted, canLimitedTimeOffer);
        } else if (holder instanceof StickerItemThumbnailVh) {
            ((StickerItemThumbnailVh) holder).bind(stickerPackageDto, getStickerByPosition(position), onStickerClickListener);
        } else if (holder instanceof StickerItemFooterVh) {
            ((StickerItemFooterVh) holder).bind(itemDto);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Checks run header, then footer, then loading, so with no stickers (three rows) positions
        // 0, 1 and 2 give HEADER, LOADING and FOOTER.
        return isHeader(position) ? ViewHolderType.HEADER.ordinal() :
                isFooter(position) ? ViewHolderType.FOOTER.ordinal() :
                        (isLoading(position) ? ViewHolderType.LOADING.ordinal() : ViewHolderType.ITEM.ordinal());
    }

    public boolean isLoading(int position) {
        return stickers.isEmpty() && position == (HEADER_POSITION + 1);
    }

    public boolean isFooter(int position) {
        return position == (getItemCount() - 1);
    }

    private StickerDto getStickerByPosition(int position) {
        // Positions are shifted by the header: with three stickers, position 1 maps to index 0 and
        // position 3 to index 2, while the footer at 4 is never routed here.
        return stickers.get(position - 1);
    }

    @Override
    public int getItemCount() {
        // Header, optional loading row, stickers, footer: no stickers give 1+1+0+1 = 3 rows, and
        // five stickers give 1+0+5+1 = 7.
        return 1 + (stickers.isEmpty() ? 1 : 0) + stickers.size() + 1;
    }

    public void refreshStickers(StickerPackageDto stickerPackageDto) {
        this.stickerPackageDto = stickerPackageDto;
        // Copies the elements into the adapter's own list, so later changes to the package's list
        // don't alter the rows until the next refresh.
        stickers.clear();
        stickers.addAll(stickerPackageDto.getStickers());
        notifyDataSetChanged();
    }

    public void refreshStickerItem(StickerItemDto item) {
        this.itemDto = item;
        notifyDataSetChanged();
    }

    public boolean isHeader(int position) {
        return position == HEADER_POSITION;
    }

    public boolean onStickerItemSampleDownloaded(String itemCode, String keypath) {
        // Returns true and redraws every row only when the sample belongs to the current item and
        // has a non-blank key path; otherwise nothing changes.
        if (itemMatchItemCode(itemCode) && !StringUtils.isBlank(keypath)) {
            notifyDataSetChanged();
            return true;
        } else {
            return false;
        }
    }

    private boolean itemMatchItemCode(String itemCode) {
        // False while no item has been set, so callbacks that arrive before refreshStickerItem are
        // ignored.
        return itemDto != null && itemDto.getCode().equals(itemCode);
    }

    public void onStickerThumbnailDownloaded(String stickerItemCode) {
        if (itemMatchItemCode(stickerItemCode)) {
            notifyItemChanged(HEADER_POSITION);
        }
    }

    public void onPackageDownloadingStateChanged(String itemCode) {
        if (itemMatchItemCode(itemCode)) {
            notifyItemChanged(HEADER_POSITION);
        }
    }

    public void onUpdatePurchaseCanceled(String[] skuIds) {
        if (itemMatchProducts(skuIds)) {
            notifyItemChanged(HEADER_POSITION);
        }
    }

    private boolean itemMatchProducts(String[] skuIds) {
        // Matches when the item's product id is among the SKU ids; a null array or an unset item
        // gives false.
        return itemDto != null && skuIds != null && Arrays.asList(skuIds).contains(itemDto.getProductId());
    }

    public void onPurchaseRpcStarted(String[] skuIds) {
        if (itemMatchProducts(skuIds)) {
            // Only the header shows purchase state, so only position 0 is redrawn.
            this.purchaseRpcStarted = true;
            notifyItemChanged(HEADER_POSITION);
        }
    }

    public void onPurchaseRpcSuccess(String[] skuIds) {
        if (itemMatchProducts(skuIds)) {
            this.purchaseRpcStarted = false;
            // Once the purchase succeeds, the package download starts for the current item.
            NemoManagers.stickerDaemon.downloadStickerPackage(itemDto);
            notifyItemChanged(HEADER_POSITION);
        }
    }

    public void notifyHeaderChange() {
        notifyItemChanged(HEADER_POSITION);
    }

    public StickerItemDto findStickerItem() {
        return this.itemDto;
    }
}
