/*
 * Scheduled task that imports contacts through the account daemon when automatic contact sync is
 * enabled in preferences, and sends the number of returned accounts to analytics.
 */
package com.obtazo.nemo.background;

import android.app.AlarmManager;
import android.content.Context;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.friend.model.Account;

import java.util.List;

public class SyncModifiedContactsTask extends SchedulableTask implements BackgroundRunnable {

	private static final long serialVersionUID = 3214243545495986828L;

	@Override
	public void runInBackground(Context context) {
		// Disabled sync still calls runSuccessfully, the same outcome as a completed import, so
		// only a failed import takes the error path.
		if(!NemoManagers.pref.isAutoScheduleSyncContactsEnable()) {
			// sync contacts disabled
			runSuccessfully(context);
		}else{
			try{
				List<Account> results = NemoManagers.accountDaemon.importContacts(true);
				AnalyticsServices.getInstance().syncModifiedContacts(results.size());
				runSuccessfully(context);
			}catch (AsyncException e) {
				runUnsuccessfully(context);
			}
		}
	}

	/**
	 * RTC fires on wall-clock time but does not wake a sleeping device, so a due run waits until
	 * the device wakes.
	 */
	@Override
	public int getAlarmType() {
		return AlarmManager.RTC;
	}

	@Override
	public long getScheduleInterval() {
		return AlarmManager.INTERVAL_HALF_HOUR;
	}

	@Override
	public long getScheduleIntervalOnError() {
		return AlarmManager.INTERVAL_HALF_HOUR;
	}

}
