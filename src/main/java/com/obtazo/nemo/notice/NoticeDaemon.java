/*
 * Refreshes system notices in the background when the last successful import is more than a day
 * old (86400000 ms is 24 hours). The time check reads the schedule time stored under the
 * ListSystemNoticesTask key, and the stored time is only written back after a successful import.
 * That way a failed request is retried on the next call. When the import brings in notices, the
 * refresh broadcasts a view update, posts notifications, and flags the sticker shop when any new
 * notice is a sticker thumbnail notice.
 */
package com.obtazo.nemo.notice;

import android.content.Context;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.background.ListSystemNoticesTask;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.notice.model.ImportNoticeResult;
import com.obtazo.nemo.util.RpcAsyncTask;

public class NoticeDaemon {

	private final Context context;

	public NoticeDaemon(Context context) {
		this.context = context;
	}

	public void tryRefreshSystemNotices() {
		long lastTime = NemoManagers.scheduler.getScheduleTaskLastRunTime(new ListSystemNoticesTask().getKey());
		long now = System.currentTimeMillis();
		// Example: a last run 25 hours ago gives 90000000 ms, which is over the limit, so an
		// import starts; a last run 23 hours ago does nothing.
		if (now - lastTime > 86400000L) {
			new RpcAsyncTask<Void, Void, ImportNoticeResult>(context, false) {

				@Override
				protected ImportNoticeResult doInBackground(Void... params) throws AsyncException, DomainException {
					return NemoManagers.noticeManager.importSystemNoticesFromServer();
				}

				@Override
				protected void postExecuteSuccess(ImportNoticeResult result) {
					if (!result.isEmpty()) {
						NemoManagers.broadcastService.broadcastNoticeViewUpdate();
						NemoManagers.notifyManager.notifyNotices(result);
						for (INotice notice : result.getNewNotices()) {
							if (notice.isType(StickerThumbnailNotice.class)) {
								// One sticker notice is enough to set the flag, so the loop stops
								// at the first match.
								NemoManagers.pref.setStickerShopUpdated(true);
								break;
							}
						}
					}
					// Written even when the import was empty, so an empty result still postpones
					// the next refresh by a day.
					NemoManagers.scheduler.setScheduleTaskLastRunTime(new ListSystemNoticesTask().getKey(),
							System.currentTimeMillis());
				}

				@Override
				protected void postExecute() {
				}

				@Override
				protected void onPreExecute() {
				}
			}.execute();
		}

	}

}
