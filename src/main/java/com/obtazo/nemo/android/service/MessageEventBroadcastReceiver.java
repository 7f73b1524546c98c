/*
 * Forwards every broadcast it receives, unchanged, to MessageEventIntentService, so the handling
 * runs on that service's worker thread instead of in onReceive.
 */
package com.obtazo.nemo.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MessageEventBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		MessageEventIntentService.start(context, intent);
	}

}
