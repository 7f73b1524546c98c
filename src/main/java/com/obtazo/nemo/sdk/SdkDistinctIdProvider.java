/*
 * Answers any incoming broadcast by broadcasting the stored SDK distinct id under a fixed response
 * action, ignoring the incoming intent's contents.
 */
package com.obtazo.nemo.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.util.Logger;

public class SdkDistinctIdProvider extends BroadcastReceiver {
	Logger logger = Logger.getInstance(SdkDistinctIdProvider.class);
	
	@Override
	public void onReceive(Context context, Intent ignore) {
		// The response action and the SDK_DISTINCT_ID extra key form the contract with whatever
		// listens on the SDK side.
		Intent intent = new Intent("me.palplus.sdk.ResponseTrackingDistinctId");
		String sdkDistinctId = NemoManagers.pref.getSdkDistinctId();
		intent.putExtra("SDK_DISTINCT_ID", sdkDistinctId);
		logger.debug("response:"+sdkDistinctId);
		context.sendBroadcast(intent);
	}

}
