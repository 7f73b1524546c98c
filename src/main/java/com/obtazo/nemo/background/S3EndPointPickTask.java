/*
 * Schedulable task that runs S3EndPointPicker every 3 days under a partial wake lock, so the CPU
 * stays on during the pick.
 */
package com.obtazo.nemo.background;

import android.app.AlarmManager;
import android.content.Context;
import android.os.PowerManager;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.storage.aws.S3EndPointPicker;

public class S3EndPointPickTask extends SchedulableTask implements BackgroundRunnable {
	
	private static final String WAKELOCK_KEY = "S3_END_POINT_PICK_TASK_ALARM_WAKE_LOCK";
	private static final long serialVersionUID = -3894436189316383116L;
	
	@Override
	public int getAlarmType() {
		return AlarmManager.RTC_WAKEUP;
	}

	@Override
	public long getScheduleInterval() {
		return 259200000L; // 3 days
	}

	@Override
	public long getScheduleIntervalOnError() {
		// The retry delay is the time left until the stored next-pick time. A stored 0 gives a
		// delay of 0, and a time already past gives a negative delay, which puts the alarm time in
		// the past.
		long time = NemoManagers.pref.getNextPickS3EndPointTime();
		if (time == 0) {
			time = System.currentTimeMillis();
		}
		return time - System.currentTimeMillis();
	}
	
	@Override
	public void runInBackground(Context context) {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
		wakeLock.acquire();
		try {
			boolean success = new S3EndPointPicker(NemoManagers.pref).startPick();
			if (success) {
				runSuccessfully(context);
			} else {
				runUnsuccessfully(context);				
			}
		} finally {
			// Release happens in finally, so the lock is dropped even if the pick throws.
			if (wakeLock.isHeld()) wakeLock.release();
		}
	}
}
