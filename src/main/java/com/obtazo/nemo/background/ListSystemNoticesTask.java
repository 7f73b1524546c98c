/*
 * Schedulable task that imports system notices from the server every 6 hours. New notices refresh
 * the notice view and raise notifications, and they flag the sticker shop as updated when any of
 * them is a sticker thumbnail notice. A server error retries after 1 hour.
 */
package com.obtazo.nemo.background;

import android.app.AlarmManager;
import android.content.Context;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.notice.INotice;
import com.obtazo.nemo.notice.StickerThumbnailNotice;
import com.obtazo.nemo.notice.model.ImportNoticeResult;

import java.util.Calendar;

public class ListSystemNoticesTask extends SchedulableTask implements BackgroundRunnable {
	private static final long serialVersionUID = 465732114996946227L;

	@Override
	public int getAlarmType() {
		return AlarmManager.RTC_WAKEUP;
	}

	@Override
	public long getScheduleInterval() {
		return 21600000L; // 6 hours
	}

	@Override
	public long getScheduleIntervalOnError() {
		return 3600000L; // 1 hours
	}
	
	@Override
	public void runInBackground(Context context) {
		Calendar cal = Calendar.getInstance();
		// Before 08:00 local time the import is skipped but counted as a success, so a run at
		// 03:00 is next due at 09:00.
		if (cal.get(Calendar.HOUR_OF_DAY) < 8) {
			// sleeping
			
			runSuccessfully(context);
			return;
		}
		
		try {
			ImportNoticeResult importNoticeResult = NemoManagers.noticeManager.importSystemNoticesFromServer();
			if (!importNoticeResult.isEmpty()) {
				NemoManagers.broadcastService.broadcastNoticeViewUpdate();
				NemoManagers.notifyManager.notifyNotices(importNoticeResult);
				
				for (INotice imported : importNoticeResult.getNewNotices()) {
					if (imported.isType(StickerThumbnailNotice.class)) {
						NemoManagers.pref.setStickerShopUpdated(true);
						// One sticker notice is enough to set the flag.
						break;
					}
				}
			}
			runSuccessfully(context);
		} catch (AsyncException e) {
			runUnsuccessfully(context);
		}
	}
}
