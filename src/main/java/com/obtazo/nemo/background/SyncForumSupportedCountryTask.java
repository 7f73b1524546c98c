/*
 * Scheduled task that syncs the forum-supported country list through the forum daemon while a
 * partial wake lock keeps the CPU running. It then reports the outcome to the inherited
 * runSuccessfully or runUnsuccessfully. Its alarm type wakes the device, and it supplies one
 * interval for normal runs and another for runs after an error.
 */
package com.obtazo.nemo.background;

import android.app.AlarmManager;
import android.content.Context;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.client.AsyncException;

public class SyncForumSupportedCountryTask extends SchedulableTask implements BackgroundRunnable {
	
	private static final long serialVersionUID = 8897947476948984565L;
	
	private static final String WAKELOCK_KEY = "SYNC_FORUM_SUPPORTED_COUNTRY_TASK_ALARM_WAKE_LOCK";

	@Override
	public long getScheduleInterval() {
		//syncForumSupportedCountry once a day
		return AlarmManager.INTERVAL_DAY;
	}
    
	@Override
	public long getScheduleIntervalOnError() {
		//syncForumSupportedCountry once a hour
		return AlarmManager.INTERVAL_HOUR;
	}

    @Override
	public void runInBackground(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial lock keeps the CPU on while the screen may stay off; the finally block
        // releases it on every path, including the error return.
        WakeLock wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
        wakelock.acquire();
        try {
        	NemoManagers.forumDaemon.syncForumSupportedCountry();
        	this.runSuccessfully(context);
        } catch (AsyncException e) {
        	this.runUnsuccessfully(context);
        	return;
		} finally {
            if (wakelock.isHeld()) {
                wakelock.release();
            }	
		}
	}

	@Override
	public int getAlarmType() {
		return AlarmManager.RTC_WAKEUP;
	}
}
