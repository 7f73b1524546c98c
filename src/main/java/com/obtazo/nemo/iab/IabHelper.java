/*
 * Binds to Google Play's billing service and runs managed "inapp" purchases through it. startSetup
 * binds and reports support through its listener. Only after the connection sets the service field
 * do launchPurchaseFlow and queryInventory work; before that they report billing as unavailable. A
 * purchase is split across two calls: launchPurchaseFlow stores the request code and listener, and
 * the activity must pass its onActivityResult data to handleActivityResult, which clears them and
 * reports the outcome. verify checks each signed purchase against the optional public key, and
 * dispose unbinds and drops all of this state.
 */
package com.obtazo.nemo.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API 3) for managed "inapp" items: setup, the
 * purchase flow and the owned purchases. With a public key, purchase data whose signature does not
 * verify is refused; without one the signed data is passed on as it is, for the server to verify.
 */
public class IabHelper {
	/**
	 * Zero and three are codes the billing service itself returns. The negative codes below are
	 * this helper's own, so they can never collide with a service code.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	/**
	 * Passed as the API version on every service call, together with the app's package name and
	 * the "inapp" item type.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/**
	 * Only the application context is kept, so the helper never holds on to the activity that
	 * created it.
	 */
	private final Context context;
	/**
	 * May be null. verify then accepts every signature.
	 */
	private final String base64PublicKey;
	/**
	 * Set in onServiceConnected and cleared on disconnect or dispose. A null value is what makes
	 * the public calls report billing as unavailable.
	 */
	private IInAppBillingService service;
	private ServiceConnection serviceConnection;
	/**
	 * Together with purchaseListener, this describes the single purchase flow in progress. A
	 * non-null listener marks a flow as running, and handleActivityResult only accepts a result
	 * whose request code matches.
	 */
	private int purchaseRequestCode;
	private OnIabPurchaseFinishedListener purchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		this.context = context.getApplicationContext();
		this.base64PublicKey = base64PublicKey;
	}

	/**
	 * Binds to the billing service and reports whether in-app billing is supported. When no
	 * billing service is installed, the listener is told at once that billing is unavailable.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// The intent is pinned to the Play Store package. If no service answers it, setup fails at
		// once without binding, and serviceConnection stays null.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
			return;
		}
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// ServiceConnection callbacks arrive on the main thread, so the setup listener is
				// called there too.
				service = IInAppBillingService.Stub.asInterface(binder);
				int response;
				try {
					response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					// A remote failure is folded into the same callback as a non-zero answer. The
					// listener tells them apart only by the response code.
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Error checking for billing v3 support."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// After a disconnect, later purchase and inventory calls report billing as
				// unavailable until the service connects again.
				service = null;
			}
		};
		context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Starts Google Play's purchase screen for the SKU; its result must be passed to
	 * handleActivityResult, which then calls the listener.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String developerPayload) {
		// Reported through the listener rather than thrown, unlike queryInventory.
		if (service == null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable."), null);
			return;
		}
		try {
			// The developer payload is echoed back inside the signed purchase JSON, where Purchase
			// exposes it as getDeveloperPayload.
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Both fields are stored before the purchase screen starts, so that
			// handleActivityResult can recognise the result it produces.
			purchaseRequestCode = requestCode;
			purchaseListener = listener;
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			// Clearing the listener stops a later, unrelated activity result with the same request
			// code from being taken as this purchase's answer.
			purchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Returns false when the result does not belong to a running purchase flow.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning false lets the activity handle any result that belongs to something else.
		if (purchaseListener == null || requestCode != purchaseRequestCode) {
			return false;
		}
		// The listener is cleared before it is called, so each flow is reported exactly once, and
		// the listener may start a new flow from inside its callback.
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		// The order of checks matters. Missing data counts as a bad response even when the user
		// cancelled. A non-OK activity result counts as a cancel. Only then is the service code
		// read, and a missing RESPONSE_CODE counts as OK.
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
		} else if (resultCode != Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else if (data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK) != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(data.getIntExtra("RESPONSE_CODE", 0), "Problem purchasing item."), null);
		} else {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			try {
				// The JSON is parsed before verification, so malformed or absent purchase data is
				// reported as a bad response rather than as a failed signature.
				Purchase purchase = new Purchase(purchaseData, signature);
				if (verify(purchaseData, signature)) {
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
				} else {
					listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), null);
				}
			} catch (JSONException | NullPointerException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			}
		}
		// True whenever the result belonged to the flow, whatever its outcome.
		return true;
	}

	/**
	 * Blocks while Google Play lists the owned items, so it must run off the main thread.
	 */
	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		// Unlike the purchase flow, failures here are thrown as IabException instead of being
		// passed to a listener.
		if (service == null) {
			throw new IabException(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable."));
		}
		Inventory inventory = new Inventory();
		String continuationToken = null;
		try {
			// Owned items come back in pages. Each response may carry a continuation token for the
			// next request, and the loop stops when the token is null or empty.
			do {
				Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
				int response = owned.getInt("RESPONSE_CODE");
				if (response != BILLING_RESPONSE_RESULT_OK) {
					throw new IabException(new IabResult(response, "Error refreshing inventory (querying owned items)."));
				}
				ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// The data and signature lists are read in parallel by index. A missing data list
				// just means this page adds nothing.
				for (int i = 0; purchaseDataList != null && i < purchaseDataList.size(); i++) {
					// A purchase whose signature fails is silently left out of the inventory
					// rather than raising an error.
					if (verify(purchaseDataList.get(i), signatureList.get(i))) {
						inventory.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
					}
				}
				continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
			} while (!TextUtils.isEmpty(continuationToken));
		} catch (RemoteException e) {
			throw new IabException(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory."));
		} catch (JSONException e) {
			// A JSONException can only come from the Purchase constructor parsing an entry.
			throw new IabException(new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory."));
		}
		return inventory;
	}

	/**
	 * Unbinds at most once, because serviceConnection is cleared afterwards. A flow still in
	 * progress loses its listener, so handleActivityResult will then return false for it.
	 */
	public void dispose() {
		if (serviceConnection != null) {
			context.unbindService(serviceConnection);
			serviceConnection = null;
		}
		service = null;
		purchaseListener = null;
	}

	/**
	 * The key is decoded on every call from its Base64 X.509 SubjectPublicKeyInfo form. The
	 * signature is SHA1withRSA over the exact UTF-8 bytes of the purchase JSON string. Any key,
	 * Base64 or signature error yields false instead of an exception.
	 */
	private boolean verify(String signedData, String signature) {
		if (base64PublicKey == null) {
			return true;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException | java.io.UnsupportedEncodingException e) {
			return false;
		}
	}
}
