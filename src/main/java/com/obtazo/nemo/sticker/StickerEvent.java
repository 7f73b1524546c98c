/*
 * Names the sticker purchase and package-download events, plus an action name and the extra keys
 * that carry a package, its products and terms with them.
 */
package com.obtazo.nemo.sticker;

public enum StickerEvent {
	PURCHASE_STARTED,
	PURCHASE_RPC_STARTED,
	PURCHASE_RPC_SUCCESS,
	PURCHASE_CANCELED,
	PURCHASE_RPC_FAILED_AFTER_RETRIES,
	LIMITED_TIME_OFFER_SUCCESS,
	PACKAGE_DOWNLOADING_STATE_CHANGED;
	

	public static final String ACTION_NAME = "com.obtazo.nemo.sticker.StickerEvent";
	
	public static final String KEY_PACKAGE = "com.obtazo.nemo.sticker.KEY_PACKAGE";
	public static final String KEY_PRODUCTS = "com.obtazo.nemo.sticker.KEY_PRODUCTS";
	public static final String KEY_TOS = "com.obtazo.nemo.sticker.KEY_TOS";
}
