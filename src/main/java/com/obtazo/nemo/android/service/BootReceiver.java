/*
 * Starts the chat service when a broadcast arrives, but only if a non-blank uid is stored, so a
 * device with no uid stays idle.
 */
package com.obtazo.nemo.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.util.StringLean;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!StringLean.isBlank(NemoManagers.pref.getUid())) {
			context.startService(new Intent(context, ChattingAndroidService.class));
		}
	}

}
