/*
 * Extends the base sticker receiver with purchase handling. It acts on a StickerEvent broadcast
 * only when the broadcast's product list names the fragment's current item, and it turns each
 * event into one call on the fragment.
 */
package com.obtazo.nemo.sticker;

import android.content.Context;
import android.content.Intent;

import com.obtazo.nemo.util.ImageLoader;

import java.util.Arrays;

public class PaidStickerItemReceiver extends BaseStickerItemReceiver {

	public PaidStickerItemReceiver(BaseStickerItemFragment fragment, ImageLoader imageLoader) {
        super(fragment, imageLoader);
    }
	
	@Override
    public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		
		if ("com.obtazo.nemo.sticker.StickerEvent".equals(intent.getAction())) {
			StickerEvent event = (StickerEvent) intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
			String[] pids = intent.getStringArrayExtra("com.obtazo.nemo.sticker.KEY_PRODUCTS");
			// Ignores the event when no item is loaded, when the broadcast has no product list, or
			// when the list does not contain this item's product id.
			if (fragment.itemDto != null && pids != null && Arrays.asList(pids).contains(fragment.itemDto.getProductId())) {
				// Success reloads the item and starts the download; a cancel only refreshes the
				// buttons; a started RPC disables buying.
				if (StickerEvent.PURCHASE_RPC_SUCCESS.equals(event)) {
					fragment.loadItem(fragment.itemDto.getCode());
					fragment.downloadStickerPackage();
				} else if (StickerEvent.PURCHASE_RPC_FAILED_AFTER_RETRIES.equals(event)) {
					// nothing to update when retries are exhausted
				} else if (StickerEvent.PURCHASE_CANCELED.equals(event)) {
					fragment.updatePurchaseStateAndButtons();
				} else if (StickerEvent.PURCHASE_RPC_STARTED.equals(event)) {
					fragment.purchaseRpcStarted();
				} 
			}
		}
    }

	
}
