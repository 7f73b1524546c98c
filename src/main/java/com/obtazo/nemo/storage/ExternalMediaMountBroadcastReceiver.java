/*
 * Relays mount changes to the app's broadcast service: a mounted action maps to
 * broadcastMediaMounted, and every other received action maps to broadcastMediaUnmounted.
 */
package com.obtazo.nemo.storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obtazo.nemo.NemoManagers;

public class ExternalMediaMountBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
			NemoManagers.broadcastService.broadcastMediaMounted();
		} else {
			NemoManagers.broadcastService.broadcastMediaUnmounted();
		}
	}

}
