/*
 * Background engineer action that deletes all notices and re-imports system notices from the
 * server. If the result isn't empty, it updates notice state and notifications.
 */
package com.obtazo.nemo.setting.engineer;

import android.content.Context;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.notice.INotice;
import com.obtazo.nemo.notice.StickerThumbnailNotice;
import com.obtazo.nemo.notice.model.ImportNoticeResult;

public final class EngineerReloadNotices extends EngineerAsyncTask<Void, ImportNoticeResult> {

	public EngineerReloadNotices(Context context) {
		super(context, "Click to reload all notices", "");
	}

	@Override
	protected ImportNoticeResult doInBackground(Void... params) throws AsyncException, DomainException {
		NemoManagers.noticeManager.deleteAllNoticesForTest();
		return NemoManagers.noticeManager.importSystemNoticesFromServer();
	}

	@Override
	protected void postExecuteSuccess(ImportNoticeResult result) {
		// An empty import leaves the preferences, the views and the notifications untouched.
		if (result.isEmpty()) {
			return;
		}

		// This is set before the broadcast and the notification, so both run with the reset value.
		NemoManagers.pref.setLastReadNoticeId(-1L);
		NemoManagers.broadcastService.broadcastNoticeViewUpdate();
		NemoManagers.notifyManager.notifyNotices(result);

		for (INotice baseNotice : result.getNewNotices()) {
			if (baseNotice.isType(StickerThumbnailNotice.class)) {
				NemoManagers.pref.setStickerShopUpdated(true);
				// One sticker-thumbnail notice is enough to set the flag, so the loop stops at the
				// first one.
				break;
			}
		}
	}
}
