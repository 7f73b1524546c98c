/*
 * Runs a BackgroundRunnable off the main thread: run() serializes it into an intent extra and
 * starts this IntentService, whose worker thread deserializes and executes it.
 */
package com.obtazo.nemo.background;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public class BackgroundIntentService extends IntentService {

	private static final String TASK = "com.obtazo.nemo.background.BackgroundIntentService.TASK";

	public static void run(Context context, BackgroundRunnable backgroundRunnable) {
		Intent intent = new Intent(context, BackgroundIntentService.class);
		intent.putExtra(TASK, backgroundRunnable);
		context.startService(intent);
	}

	public BackgroundIntentService() {
		super("BackgroundIntentService");
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			if (intent.hasExtra(TASK)) {
				// This is a deserialized copy, so changes to its fields never reach the caller's
				// object.
				BackgroundRunnable backgroundRunnable = (BackgroundRunnable) intent.getSerializableExtra(TASK);
				backgroundRunnable.runInBackground(this);
			}
		}
	}
}
