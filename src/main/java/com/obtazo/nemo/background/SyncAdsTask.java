/*
 * Daily task that syncs ad items through the ads manager under a partial wake lock, and retries an
 * hour later when the sync throws AsyncException.
 */
package com.obtazo.nemo.background;

import android.app.AlarmManager;
import android.content.Context;
import android.os.PowerManager;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.client.AsyncException;

public class SyncAdsTask extends SchedulableTask implements BackgroundRunnable {

	private static final String WAKELOCK_KEY = "SYNC_ADS_TASK_ALARM_WAKE_LOCK";
	private static final long serialVersionUID = 3255121183212511881L;
	
	@Override
	public int getAlarmType() {
		return AlarmManager.RTC_WAKEUP;
	}

	@Override
	public long getScheduleInterval() {
		return 86400000L; // 24 hours
	}

	@Override
	public long getScheduleIntervalOnError() {
		return 3600000L; // 1 hours
	}
	
	@Override
	public void runInBackground(Context context) {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
		wakeLock.acquire();
		// Any other exception passes up after finally releases the lock, with neither schedule
		// call made, so this run sets no further alarm.
		try {
			NemoManagers.adsManager.syncAdItems();
			runSuccessfully(context);
		} catch (AsyncException e) {
			runUnsuccessfully(context);
		} finally {
			if (wakeLock.isHeld()) wakeLock.release();
		}
	}
}
