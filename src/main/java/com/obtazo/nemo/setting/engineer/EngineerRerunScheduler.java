/*
 * Engineer-menu action that resets the last-run time of five scheduled background tasks to zero,
 * then re-initialises the scheduler with the current time.
 */
package com.obtazo.nemo.setting.engineer;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.background.C2DMRegisterIdUpdateTask;
import com.obtazo.nemo.background.ListSystemNoticesTask;
import com.obtazo.nemo.background.SyncAdsTask;
import com.obtazo.nemo.background.SyncAllContactsTask;
import com.obtazo.nemo.background.SyncStickerRootTask;
import com.obtazo.nemo.setting.HelpSettingActivity;

public final class EngineerRerunScheduler extends EngineerRunnable {

	private HelpSettingActivity.HelpSettingFragment helpSettingFragment;

	public EngineerRerunScheduler(HelpSettingActivity.HelpSettingFragment helpSettingFragment) {
		super("重跑 Scheduler", "");
		this.helpSettingFragment = helpSettingFragment;
	}

	@Override
	public void run() {
		// New task instances are built here only to obtain their keys.
		NemoManagers.scheduler.setScheduleTaskLastRunTime(new SyncAllContactsTask().getKey(), 0);
		NemoManagers.scheduler.setScheduleTaskLastRunTime(new SyncStickerRootTask().getKey(), 0);
		NemoManagers.scheduler.setScheduleTaskLastRunTime(new ListSystemNoticesTask().getKey(), 0);
		NemoManagers.scheduler.setScheduleTaskLastRunTime(new C2DMRegisterIdUpdateTask().getKey(), 0);
		NemoManagers.scheduler.setScheduleTaskLastRunTime(new SyncAdsTask().getKey(), 0);
		// init runs after all five resets, with the current wall-clock time in milliseconds since
		// the epoch and the fragment's activity as context.
		NemoManagers.scheduler.init(helpSettingFragment.getActivity(), System.currentTimeMillis());
	}
}
