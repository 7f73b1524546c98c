/*
 * Shows one paid sticker item and lets the user get it either by a store purchase, run through the
 * host PaidStickerItemActivity, or by a limited-time-offer RPC. Either path reloads the item and
 * starts the package download when it succeeds. The cached PaidStickerItemReceiver forwards
 * file-transfer and sticker broadcasts back into this fragment. The purchase recovery is requested
 * once, from the first resetItem. Button visibility is derived from the item's flags and from the
 * downloading mark that stickerManager keeps for each sticker code.
 */
package com.obtazo.nemo.sticker;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.os.AsyncTask;
import android.view.View;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.sticker.StickerItemDto;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.RpcAsyncTask;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;

import java.util.Arrays;
import java.util.List;

public class PaidStickerItemFragment extends BaseStickerItemFragment{
	
	/**
	 * Makes sure tryRecoverPurchase is requested at most once per fragment instance, even though
	 * resetItem may run many times.
	 */
	private boolean recoveryStarted = false;

	/**
	 * Kept in a field so onDestroy can cancel a request that is still running.
	 */
	private RpcAsyncTask<Void, Void, Boolean> limitedTimeOfferStickerRpc;
	
    private BroadcastReceiver receiver;

	@Override
    protected BroadcastReceiver getBroadcastReceiver() {
		// Created lazily and cached, so every call returns the same receiver instance.
		if(receiver == null) {
			receiver = new PaidStickerItemReceiver(this, getImageLoader());
		}
		return receiver;
    }

	@Override
    protected List<String> getIntentFilterActions() {
		// The StickerEvent action here is the one PaidStickerItemReceiver checks before it handles
		// purchase events.
		return Arrays.asList(
				"com.obtazo.nemo.chat.model.EXTRA_FILE_TRANSFER_EVENT",
				"com.obtazo.nemo.sticker.StickerEvent");
    }
	
	@Override
	protected void init(StickerItemDto optionalItem, String stickerCode) {
		// Uses the code from the passed item when there is one, otherwise the bare sticker code.
		if (optionalItem != null) {
			loadItem(optionalItem.getCode());
		} else {
			loadItem(stickerCode);
		}
		buyButton.setOnClickListener(view ->{
				PaidStickerItemActivity activity = (PaidStickerItemActivity)getActivity();
				// Billing support is checked asynchronously. Only a supported result logs the
				// click and hands itemDto to the activity's purchase flow; otherwise a dialog
				// explains that billing is unavailable.
				activity.checkInAppBillingSupport().consume((support) -> {
					if(support) {
			        	AnalyticsServices.getInstance().clickOnStickerItemButton(itemDto.getCode(), "buy", "google_play");
	                activity.launchPurchaseFlow(itemDto);
					} else {
						CustomAlertDialogBuilder
		                .create(getActivity())
	                    .setTitle(R.string.purchase_billing_not_supported_title)
	                    .setMessage(R.string.purchase_billing_not_supported_message)
	                    .setPositiveButton(R.string.ok, null)
	                    .show();
					}
				});
			}
		);
		
		limitedFreeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	    			AnalyticsServices.getInstance().clickOnStickerItemButton(itemDto.getCode(),
	    					"limitedTimeOffer", "cubie");
		    		if (isFromReactivation())
		    			AnalyticsServices.getInstance().limitedTimeOfferReactivationSticker();
	    			
	            	limitedTimeOfferStickerRpc = new RpcAsyncTask<Void, Void, Boolean>(getActivity(), true) {
	    				@Override
	    				protected Boolean doInBackground(Void... params) throws AsyncException, DomainException {
	    					return NemoManagers.purchaseManager.limitedTimeOfferSticker(NemoManagers.pref.getUid(), itemDto.getProductId());
	    				}
	    				@Override
	    				protected void onPreExecute() {
	    					// Marks the package as downloading before the request goes out, and
	    					// disables the button against repeat taps. While the mark is set,
	    					// updatePurchaseStateAndButtons hides both purchase buttons.
	    					NemoManagers.stickerManager.setStickerPackageDownloadingBegin(itemDto.getCode());
	    					limitedFreeButton.setEnabled(false);
	    				}
	    				@Override
	    				protected void postExecute() {
	    				}
	    				@Override
	    				protected void postExecuteFail(AsyncException e) {
	    					// Each failure path clears the downloading mark and re-enables the
	    					// button so the user can try again.
	    					NemoManagers.stickerManager.setStickerPackageDownloadingEnd(itemDto.getCode());
	    					limitedFreeButton.setEnabled(true);
	    					NemoUIs.showToast(getActivity(), R.string.error_please_try_later);
	    				}
	    				@Override
	    				protected void postExecuteFail(DomainException e) {
	    					NemoManagers.stickerManager.setStickerPackageDownloadingEnd(itemDto.getCode());
	    					limitedFreeButton.setEnabled(true);
	    					NemoUIs.showToast(getActivity(), R.string.error_please_try_later);
	    				}
	    				@Override
	    				protected void postExecuteSuccess(Boolean changed) {
	    					// True means the offer was granted: the item is reloaded and its
	    					// download starts, and the mark set in onPreExecute is left in place.
	    					// False undoes the mark like a failure.
	    					if (changed) {
	    						loadItem(itemDto.getCode());
	    						downloadStickerPackage();
	    					} else {
	    						NemoManagers.stickerManager.setStickerPackageDownloadingEnd(itemDto.getCode());
	    						limitedFreeButton.setEnabled(true);
	    						NemoUIs.showToast(getActivity(), R.string.error_please_try_later);
	    					}
	    				}
	    			};
	            	limitedTimeOfferStickerRpc.execute();
		        }
			});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onDestroy() {
		// Cancels only when a status is present and it is not FINISHED.
		if(limitedTimeOfferStickerRpc != null && limitedTimeOfferStickerRpc.getStatus().isPresent() && ! limitedTimeOfferStickerRpc.getStatus().get().equals(AsyncTask.Status.FINISHED))
			limitedTimeOfferStickerRpc.cancel(true);
		super.onDestroy();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void purchaseRpcStarted() {
		// Invoked by the receiver on PURCHASE_RPC_STARTED, so the buy button cannot be pressed
		// again while the purchase RPC runs.
		buyButton.setEnabled(false);
	}
	
	@Override
	protected void resetItem(StickerItemDto itemDto) {
		super.resetItem(itemDto);
		
		if(!recoveryStarted) {
			recoveryStarted = true;
			PaidStickerItemActivity activity = (PaidStickerItemActivity)getActivity();
			activity.tryRecoverPurchase(itemDto);
		} 
	}
	
		
	@Override
	protected void updatePurchaseStateAndButtons() {
		debugLogger.debug("updatePurchaseStateAndButtons: "+itemDto);
		if(itemDto!=null){
			// For example, a buyable, unowned item whose package is downloading has its buy button
			// hidden. The offer button below follows the same rule, using isCanLimitedTimeOffer.
			if(itemDto.isCanBuy() && ! itemDto.isOwned() && ! NemoManagers.stickerManager.isStickerPackageDownloading(itemDto.getCode())) {
				buyButton.setVisibility(View.VISIBLE);
			} else {
				buyButton.setVisibility(View.GONE);
			}
			if(itemDto.isCanLimitedTimeOffer() && ! itemDto.isOwned() && ! NemoManagers.stickerManager.isStickerPackageDownloading(itemDto.getCode())) {
				limitedFreeButton.setVisibility(View.VISIBLE);
			} else {
				limitedFreeButton.setVisibility(View.GONE);
			}
			purchasedTextView.setVisibility(View.VISIBLE);
			// The label takes the first match in this order: purchased (only for buyable items),
			// owned, limited offer, otherwise hidden. For example, an item that is both owned and
			// on offer shows the owned text.
			if(itemDto.isCanBuy() && itemDto.isPurchased()) {
				purchasedTextView.setText(R.string.sticker_package_purchased);
				purchasedTextView.setCompoundDrawables(getResources().getDrawable(R.drawable.icon_sticker_purchased), null, null, null);
			} else if (itemDto.isOwned()){
				purchasedTextView.setText(R.string.sticker_package_owned);
			} else if(itemDto.isCanLimitedTimeOffer()) {
				purchasedTextView.setText(R.string.sticker_package_limited_time_offer);
			} else {
				purchasedTextView.setVisibility(View.GONE);
			}
		}
	}

}
