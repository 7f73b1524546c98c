/*
 * Hosts NoticeListFragment as a single-fragment screen titled with the notice title string. Both
 * back and the home button leave by restarting CoverActivity as the main activity and finishing.
 * On create it runs the same daily system-notice import as NoticeDaemon. The timestamp is saved
 * only on success. On resume it cancels every notice notification, since the list is now in view.
 * Clicks from the fragment go to the notice itself.
 */
package com.obtazo.nemo.notice;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.IntentCompat;
import android.view.MenuItem;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.CoverActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.SingleFragmentActivity;
import com.obtazo.nemo.background.ListSystemNoticesTask;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.notice.model.ImportNoticeResult;
import com.obtazo.nemo.util.RpcAsyncTask;

public class NoticeListActivity extends SingleFragmentActivity implements NoticeListFragment.NoticeListCallback {

	@Override
	protected Class<? extends BaseFragment> getFragment() {
		return NoticeListFragment.class;
	}

	@Override
	protected int getTitleId() {
		return R.string.notice_title;
	}

	/**
	 * makeMainActivity builds a main/launcher intent for CoverActivity. NEW_TASK lets the cover
	 * screen start as a task root, and finish removes this screen from the stack.
	 */
	private void gotoMainActivity() {
		Intent goCoverActivity = IntentCompat
				.makeMainActivity(new ComponentName(NoticeListActivity.this, CoverActivity.class));
		goCoverActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		startActivity(goCoverActivity);
		finish();
	}

	@Override
	public boolean hasImageLoader() {
		return true;
	}

	@Override
	public void onBackPressed() {
		// The cover screen is started and this activity finished before the default back handling
		// runs.
		gotoMainActivity();
		super.onBackPressed();
	}

	@Override
	protected void onLoggedInResume() {
		NemoManagers.notifyManager.cancelAllNoticeNotification();
	}

	@Override
	protected void onLoggedInCreate(Bundle savedInstanceState) {
		super.onLoggedInCreate(savedInstanceState);
		// The 86400000 ms limit is 24 hours; a last import 30 hours ago triggers a fetch, one 2
		// hours ago does not.
		long lastTime = NemoManagers.scheduler.getScheduleTaskLastRunTime(new ListSystemNoticesTask().getKey());
		long now = System.currentTimeMillis();
		if (now - lastTime > 86400000L) {
			new RpcAsyncTask<Void, Void, ImportNoticeResult>(this, false) {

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
								// The first sticker thumbnail notice is enough, so the loop breaks
								// after setting the flag.
								NemoManagers.pref.setStickerShopUpdated(true);
								break;
							}
						}
					}
					// Only reached on success, so a failed fetch leaves the old time and is
					// retried on the next create.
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: // back btn press
			gotoMainActivity();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onNoticeClick(BaseNotice notice) {
		notice.onNoticeClick(this);
	}

}
