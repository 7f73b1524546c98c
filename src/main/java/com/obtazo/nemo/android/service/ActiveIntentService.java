/*
 * Sends a device activation report at most once per 24 hours. The static starter compares the
 * saved last-submit time with now and queues the service, whose worker thread submits the uid, OS
 * release, phone model, locale and app version, and records the time only when that call succeeds.
 */
package com.obtazo.nemo.android.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.obtazo.nemo.Constants;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.regist.RegistrationDaemon;
import com.obtazo.nemo.util.Logger;

import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.time.DateUtils;

public class ActiveIntentService extends IntentService {

	private static final Logger logger = Logger.getInstance(ActiveIntentService.class);

	private static enum Action {
		SUBMIT_ACTIVATION;
	}

	public static void startSubmitActivationIfRequired(Context context) {
		long lastSubmitActivationTime = NemoManagers.pref.getLastSubmitActivationTime();
		// For example, a last submit at 09:00 yesterday gives 09:00 today, so a check at 10:00
		// today starts the service and a check at 08:00 does not.
		Date ago = DateUtils.addHours(new Date(lastSubmitActivationTime), 24);
		if (ago.before(new Date())) {
			Intent intent = new Intent(context, ActiveIntentService.class);
			intent.setAction(Action.SUBMIT_ACTIVATION.name());
			context.startService(intent);
		}
	}

	public ActiveIntentService() {
		super("ActiveIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents with no action are ignored; valueOf would throw on a missing or unknown name.
		if (intent == null || intent.getAction() == null) return;
		Action action = Action.valueOf(intent.getAction());
		switch (action) {
		case SUBMIT_ACTIVATION:
			try {
				NemoManagers.activeService.submitActivation(
						NemoManagers.pref.getUid(), "android", Build.VERSION.RELEASE,
						RegistrationDaemon.createPhoneModel(), Locale.getDefault().toString(),
						Constants.CURRENT_VERSION.toString());
				
				// Saved only after the submit returns without AsyncException, so a failed submit
				// keeps the old time and the next check retries.
				NemoManagers.pref.saveLastSubmitActivationTime();
			} catch (AsyncException e) {
				logger.error("activeService.submitActivatition failed", e);
			}
			break;
		}

	}

}
