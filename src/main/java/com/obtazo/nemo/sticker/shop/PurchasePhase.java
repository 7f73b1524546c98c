/*
 * Wraps a pending sticker purchase, made through either Google Play or Fortumo, in one read-only
 * view of its product id, its to value, its phase number and its start timestamp. The factory
 * methods fill in exactly one purchase object and leave the other null, and the two handle methods
 * act on whichever one is set. Phase 1 means the store purchase is still pending and phase 2 means
 * the RPC is pending; both timeouts are measured from the same timestamp. Each start method logs
 * an analytics click and registers the purchase with the purchase manager before the payment flow
 * begins.
 */
package com.obtazo.nemo.sticker.shop;

import android.content.Context;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.fortumo.FortumoPaymentActivity;
import com.obtazo.nemo.json.SimpleJsonMapper;
import com.obtazo.nemo.model.purchase.DeveloperPayload;
import com.obtazo.nemo.model.purchase.ProductType;
import com.obtazo.nemo.model.sticker.StickerItemDto;
import com.obtazo.nemo.purchase.model.FortumoPurchase;
import com.obtazo.nemo.purchase.model.GooglePlayPurchase;

import java.util.ArrayList;
import java.util.List;

public class PurchasePhase {
	private final FortumoPurchase fortumoPurchase;
	private final GooglePlayPurchase googlePlayPurchase;
	private final int phase;
	private final String productId;

	private final long timestamp;
	private final String to;

	/**
	 * The constructor does not check that only one of the two purchase objects is non-null; the
	 * factory methods keep that rule.
	 */
	public PurchasePhase(String productId, String to, int phaseNumber, long timestamp, FortumoPurchase fortumoPurchase, GooglePlayPurchase googlePlayPurchase) {
		this.productId = productId;
		this.to = to;
		this.phase = phaseNumber;
		this.timestamp = timestamp;
		this.googlePlayPurchase = googlePlayPurchase;
		this.fortumoPurchase = fortumoPurchase;
	}

	/**
	 * The purchase timeout is 60 s and the RPC timeout is 100 s, both in milliseconds and measured
	 * from the phase timestamp.
	 */
	private static long PURCHASE_TIMEOUT = 60000;
	public static long RPC_TIMEOUT = 100000;
	public static final int PHASE_WAITING_PURCHASE = 1;
	public static final int PHASE_WAITING_RPC = 2;

	public static PurchasePhase create(FortumoPurchase fortumoPurchase) {
		return new PurchasePhase(fortumoPurchase.getProductId(), fortumoPurchase.getTo(), fortumoPurchase.getPhaseNumber(), fortumoPurchase.getTimestamp(), fortumoPurchase, null);
	}

	public static PurchasePhase create(GooglePlayPurchase googlePlayPurchase) {
		return new PurchasePhase(googlePlayPurchase.getProductId(), googlePlayPurchase.getTo(), googlePlayPurchase.getPhaseNumber(), googlePlayPurchase.getTimestamp(), null, googlePlayPurchase);
	}

	/**
	 * A Google Play record always wins: the Fortumo record is looked up only when no Google Play
	 * purchase matches, and null comes back when neither does.
	 */
	public static PurchasePhase findPurchasePhase(String productId, String to) {
		GooglePlayPurchase googlePlayPurchase = NemoManagers.purchaseManager.findGooglePlayPurchase(productId, to);
		if (googlePlayPurchase != null) {
			return PurchasePhase.create(googlePlayPurchase);
		} else {
			FortumoPurchase fortumoPurchase = NemoManagers.purchaseManager.findFortumoPurchase(productId, to);
			if (fortumoPurchase != null) {
				return PurchasePhase.create(fortumoPurchase);
			}
		}
		return null;
	}

	/**
	 * Google Play phases come first in the list and Fortumo phases follow; with no stored
	 * purchases the list is empty, not null.
	 */
	public static List<PurchasePhase> listAllPurchasePhases() {
		List<PurchasePhase> list = new ArrayList<PurchasePhase>();
		for (GooglePlayPurchase purchase : NemoManagers.purchaseManager.listAllGooglePlayPurchases()) {
			list.add(PurchasePhase.create(purchase));
		}
		for (FortumoPurchase purchase : NemoManagers.purchaseManager.listAllFortumoPurchases()) {
			list.add(PurchasePhase.create(purchase));
		}
		return list;
	}

	public static void startFortumo(Context context, StickerItemDto item) {
		AnalyticsServices.getInstance().clickOnStickerItemButton(item.getCode(), "buy", "fortumo");
		// The Fortumo product name passed to the payment activity is read from the purchase record
		// this call returns.
		FortumoPurchase purchase = NemoManagers.purchaseManager.startPurchasingViaFortumo(item, "");
		context.startActivity(new FortumoPaymentActivity.CreateIntent(context, item, purchase.getFortumoProductName()));
	}

	public static void startGogolePlay(Context context, StickerItemDto item) {
		AnalyticsServices.getInstance().clickOnStickerItemButton(item.getCode(), "buy", "google_play");
		// The purchase is registered with the manager before the billing request goes out, so a
		// phase already exists for it when the request runs.
		NemoManagers.purchaseManager.startPurchasingViaGooglePlay(item.getProductId(), "");
		BillingService.requestPurchase(context, item.getProductId(), "inapp", SimpleJsonMapper.getInstance().encode(new DeveloperPayload(ProductType.STICKER, null)));
	}

	public long getTimeToPurchaseTimeout() {
		// The delay runs until 5 s after the point where isPurchaseTimeout turns true. For
		// example, 20 000 ms after the timestamp it gives 60 000 − 20 000 + 5 000 = 45 000 ms.
		// Once the timeout has passed by more than 5 s, the result is negative.
		return PurchasePhase.PURCHASE_TIMEOUT - (System.currentTimeMillis() - timestamp) + 5000L;
	}

	public long getTimeToRpcTimeout() {
		// Same method as the purchase timeout but with 100 s: 30 000 ms after the timestamp it
		// gives 100 000 − 30 000 + 5 000 = 75 000 ms.
		return PurchasePhase.RPC_TIMEOUT - (System.currentTimeMillis() - timestamp) + 5000L;
	}

	/**
	 * On a purchase timeout, Google Play transactions are restored through the billing service and
	 * a Fortumo purchase goes back to the Fortumo daemon for restoring. If neither is set, nothing
	 * happens.
	 */
	public void handleWaitingPurchaseTimeout(Context context) {
		if (googlePlayPurchase != null) {
			BillingService.restoreTransactions(context);
		} else if (fortumoPurchase != null) {
			NemoManagers.fortumoDaemon.restorePurchaseWaiting(fortumoPurchase);
		}
	}

	/**
	 * On an RPC timeout, the RPC is retried through whichever channel holds the purchase.
	 */
	public void handleWaitingRpcTimeout(Context context) {
		if (googlePlayPurchase != null) {
			BillingService.retryPurchaseRpc(context, googlePlayPurchase);
		} else if (fortumoPurchase != null) {
			NemoManagers.fortumoDaemon.retryPurchaseRpc(fortumoPurchase);
		}
	}

	public boolean isMatchProductId(String productId) {
		return this.productId.equals(productId);
	}

	public boolean isPurchaseTimeout() {
		// The timeout counts only in the waiting-purchase phase, and only once the elapsed time is
		// strictly greater than 60 000 ms.
		return isWaitingPurchase() && (System.currentTimeMillis() - timestamp) > PURCHASE_TIMEOUT;
	}

	public boolean isRpcTimeout() {
		return isWaitingRpc() && (System.currentTimeMillis() - timestamp) > RPC_TIMEOUT;
	}

	public boolean isWaitingPurchase() {
		return phase == PHASE_WAITING_PURCHASE;
	}

	public boolean isWaitingRpc() {
		return phase == PHASE_WAITING_RPC;
	}

	@Override
	public String toString() {
		return "PurchasePhase [productId=" + productId + ", to=" + to + ", phase=" + phase + ", timestamp=" + timestamp + ", googlePlayPurchase=" + googlePlayPurchase + ", fortumoPurchase=" + fortumoPurchase + "]";
	}
}
