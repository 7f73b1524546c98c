/*
 * Schedulable task that renews C2DM registration. Each run registers and reports success at once,
 * so the next run comes 12 hours later. RTC alarms don't wake the device; they fire once it is
 * awake.
 */
package com.obtazo.nemo.background;

import android.app.AlarmManager;
import android.content.Context;

import com.google.android.c2dm.C2DMessaging;
import com.obtazo.nemo.util.Logger;

public class C2DMRegisterIdUpdateTask extends SchedulableTask implements BackgroundRunnable {
	private static final long serialVersionUID = -6188776496419949109L;
	
	@Override
	public int getAlarmType() {
		return AlarmManager.RTC;
	}

	@Override
	public long getScheduleInterval() {
		return 43200000L; // 12 hours
	}

	@Override
	public long getScheduleIntervalOnError() {
		return 3600000L; // 1 hours
	}

	@Override
	public void runInBackground(Context context) {
		Logger.getInstance(C2DMessaging.class).debug("schedule");
		
		// Register with C2DM
		C2DMessaging.register(context);	

		runSuccessfully(context);
	}
}
