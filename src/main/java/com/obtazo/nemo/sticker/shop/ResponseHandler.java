package com.obtazo.nemo.sticker.shop;

import android.app.PendingIntent;
import android.content.Intent;

/**
 * Holds at most one BuyPageStarter. Calling register replaces any earlier starter.
 */
public class ResponseHandler {

	private static BuyPageStarter sBuyPageStarter;

	/**
	 * Forwards a buy page response to the registered {@link BuyPageStarter}, if any.
	 * 
	 * @param pendingIntent
	 *            the pending intent from Google Play Store 
	 * @param intent
	 *            the fill-in intent to be fired
	 */
	public static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
		// Responses that arrive while no starter is registered are discarded.
		if (sBuyPageStarter != null) {
			sBuyPageStarter.startBuyPageActivity(pendingIntent, intent);
		}
	}

	/**
	 * Starts the buy page for a response from a {@link BillingService}
	 */
	public interface BuyPageStarter {

		/**
		 * Starts the buy page activity.
		 * 
		 * @param pendingIntent
		 *            the pending intent from Google Play Store 
		 * @param intent
		 *            the fill-in intent to be fired
		 */
		void startBuyPageActivity(PendingIntent pendingIntent, Intent intent);
	}

	/**
	 * Stores the starter that is called when a buy page response is received.
	 * @param buyPageStarter
	 */
	public static synchronized void register(BuyPageStarter buyPageStarter) {
		sBuyPageStarter = buyPageStarter;
	}

	/**
	 * Removes the registered starter.
	 */
	public static synchronized void unregister() {
		sBuyPageStarter = null;
	}
}
