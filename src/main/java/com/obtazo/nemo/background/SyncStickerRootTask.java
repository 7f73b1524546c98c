/*
 * Refreshes the sticker root for the uid stored in preferences every 12 hours on an RTC alarm,
 * which does not wake the device, and marks the run unsuccessful on AsyncException so the one-hour
 * error interval applies.
 */
package com.obtazo.nemo.background;

import android.app.AlarmManager;
import android.content.Context;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.client.AsyncException;

import org.apache.commons.lang3.time.DateUtils;

public class SyncStickerRootTask extends SchedulableTask implements BackgroundRunnable {

	private static final long serialVersionUID = 8297940689755712607L;

	@Override
    public int getAlarmType() {
        return AlarmManager.RTC;
    }

	@Override
	public long getScheduleInterval() {
		return DateUtils.MILLIS_PER_HOUR * 12;
	}
	
	@Override
	public long getScheduleIntervalOnError() {
		return DateUtils.MILLIS_PER_HOUR;
	}

	@Override
	public void runInBackground(Context context) {
		try {
			NemoManagers.stickerManager.updateStickerRoot(context, NemoManagers.pref.getUid());
			runSuccessfully(context);
		} catch (AsyncException e) {
			runUnsuccessfully(context);
		}
	}
}
