/*
 * Weekly task that deletes cached media files when the preference allows it.
 */
package com.obtazo.nemo.background;

import android.app.AlarmManager;
import android.content.Context;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.util.FileCacheManager;

public class RemoveMediaFileTask extends SchedulableTask implements BackgroundRunnable {

	private static final long serialVersionUID = 1002784208778396037L;
	
	@Override
	public int getAlarmType() {
		return AlarmManager.RTC_WAKEUP;
	}

	@Override
	public long getScheduleInterval() {
		return 604800000L; // an week
	}

	@Override
	public long getScheduleIntervalOnError() {
		return 86400000L; // an day
	}
	
	@Override
	public void runInBackground(Context context) {
		if (NemoManagers.pref.isRemoveMediaFiles()) {
			FileCacheManager.removeMediaFiles(context);
		}
	
		// Success is reported even when the preference is off, so the weekly schedule keeps going
		// and a later change of the setting takes effect on the next run.
		runSuccessfully(context);
	}
}
