package com.obtazo.nemo.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase as Google Play reports it: the signed JSON and its signature, with the
 * fields read from the JSON.
 */
public class Purchase {
	private final String originalJson;
	private final String signature;
	private final String sku;
	private final int purchaseState;
	private final String developerPayload;

	public Purchase(String originalJson, String signature) throws JSONException {
		this.originalJson = originalJson;
		this.signature = signature;
		JSONObject json = new JSONObject(originalJson);
		this.sku = json.optString("productId");
		this.purchaseState = json.optInt("purchaseState");
		this.developerPayload = json.optString("developerPayload");
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	public String getSku() {
		return sku;
	}

	/**
	 * 0 purchased, 1 cancelled, 2 refunded.
	 */
	public int getPurchaseState() {
		return purchaseState;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}
}
