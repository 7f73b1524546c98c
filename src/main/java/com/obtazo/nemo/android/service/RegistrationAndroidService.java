package com.obtazo.nemo.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Sign-up phase service; RegistrationDaemon stops it once ChattingAndroidService takes over.
 */
public class RegistrationAndroidService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}
}
