/*
 * Extends the base header for paid items with three additions. A buy button checks billing support
 * before launching the purchase flow, and a limited-free button runs a listener supplied by the
 * caller. A label shows purchased, owned or limited-offer status. The first non-null bind also
 * asks the billing flow once to recover a purchase for that item.
 */
package com.obtazo.nemo.sticker.item;

import android.view.View;
import android.view.ViewGroup;

import com.obtazo.future.Consumer;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.model.sticker.StickerItemDto;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.MoreFutures;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;

class PaidStickerItemHeaderVh extends AbstractStickerItemHeaderVh {
    private final StickerItemActivity.BillingFlow billingFlow;

    /**
     * Set on the first non-null bind and never cleared, so a recycled holder bound to another item
     * does not attempt recovery again.
     */
    private boolean recoveryStarted;

	public PaidStickerItemHeaderVh(ViewGroup parent, ImageLoader imageLoader,
                                   final StickerItemActivity.BillingFlow billingFlow, View.OnClickListener onClickLimitedFreeListener) {
        super(parent, imageLoader);
		this.billingFlow = billingFlow;
        buyButton.setOnClickListener(new View.OnClickListener() {
			// Per-listener guard against repeated taps. It is set on entry and cleared only in
			// whenComplete at the end of the chained future, so taps before then are ignored.
			private boolean checking = false;

			@Override
			public void onClick(View v) {
				if (checking) {
					return;
				}
				checking = true;
				
				billingFlow.checkInAppBillingSupport()
                        .consume(new Consumer<Boolean>() {
                            @Override
                            public void run(Boolean supported) {
                                // When billing is supported, the click is reported to analytics
                                // and the purchase flow starts. Otherwise a dialog explains the
                                // problem, and its OK button has no listener, so it just
                                // dismisses.
                                if (supported) {
                                    AnalyticsServices.getInstance().clickOnStickerItemButton(itemDto.getCode(), "buy", "google_play");
                                    billingFlow.launchPurchaseFlow(itemDto);
                                } else {
                                    CustomAlertDialogBuilder.create(itemView.getContext())
                                            .setTitle(R.string.purchase_billing_not_supported_title)
                                            .setMessage(R.string.purchase_billing_not_supported_message)
                                            .setPositiveButton(R.string.ok, null)
                                            .show();
                                }
                            }
                        })
						.flatMap(MoreFutures.<Void>delayAtLeast(1000))
						.whenComplete(new Runnable() {
							@Override
							public void run() {
								checking = false;
							}
						});
			}
		});
        limitedFreeButton.setOnClickListener(onClickLimitedFreeListener);
	}

	public void bind(StickerItemDto itemDto, boolean purchaseRpcStarted, boolean canLimitedTimeOffer) {
		super.bind(itemDto, purchaseRpcStarted, canLimitedTimeOffer);
        // Both enabled states are applied even when itemDto is null; the buy button stays disabled
        // while a purchase request is in flight.
        buyButton.setEnabled(!purchaseRpcStarted);
        limitedFreeButton.setEnabled(canLimitedTimeOffer);
		if (itemDto != null) {
            // The buy button is shown only for buyable, unowned items that are not mid-download,
            // so it disappears as soon as a download starts.
            if (itemDto.isCanBuy() && !itemDto.isOwned() &&!NemoManagers.stickerManager.isStickerPackageDownloading(itemDto.getCode())) {
                buyButton.setVisibility(View.VISIBLE);
            } else {
                buyButton.setVisibility(View.GONE);
            }
            if (itemDto.isCanLimitedTimeOffer() && !itemDto.isOwned() && !NemoManagers.stickerManager.isStickerPackageDownloading(itemDto.getCode())) {
                limitedFreeButton.setVisibility(View.VISIBLE);
            } else {
                limitedFreeButton.setVisibility(View.GONE);
            }

            // The label is checked in order: purchased (only when buyable), then owned, then
            // limited offer, and otherwise it is hidden. For example, an item that is buyable,
            // purchased and owned shows the purchased text with its icon.
            purchasedTextView.setVisibility(View.VISIBLE);
            if (itemDto.isCanBuy() && itemDto.isPurchased()) {
                purchasedTextView.setText(R.string.sticker_package_purchased);
                // the resource drawable has no bounds yet, so use its intrinsic size
                purchasedTextView.setCompoundDrawablesWithIntrinsicBounds(itemView.getContext().getResources()
                        .getDrawable(R.drawable.icon_sticker_purchased), null, null, null);
            } else if (itemDto.isOwned()) {
                purchasedTextView.setText(R.string.sticker_package_owned);
            } else if (itemDto.isCanLimitedTimeOffer()) {
                purchasedTextView.setText(R.string.sticker_package_limited_time_offer);
            } else {
                purchasedTextView.setVisibility(View.GONE);
            }

			// Runs after the views are updated and only when an item is bound, so recovery always
			// has a non-null itemDto.
			tryRecoverPurchaseOnce();
		}
	}

	private void tryRecoverPurchaseOnce() {
		if (!recoveryStarted) {
			recoveryStarted = true;
			billingFlow.tryRecoverPurchase(itemDto);
		}
	}

}
