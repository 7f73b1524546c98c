/*
 * Engineer-menu action that asks the forum manager to delete reported-abuse boards and articles,
 * then confirms with a toast on the help-settings activity.
 */
package com.obtazo.nemo.setting.engineer;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.setting.HelpSettingActivity;
import com.obtazo.nemo.util.NemoUIs;

public final class EngineerDeleteReportAbuseForum extends EngineerRunnable {

	private HelpSettingActivity.HelpSettingFragment helpSettingFragment;

	public EngineerDeleteReportAbuseForum(HelpSettingActivity.HelpSettingFragment helpSettingFragment) {
		super("Delete Report abuse forum board/article", "");
		this.helpSettingFragment = helpSettingFragment;
	}

	@Override
	public void run() {
		NemoManagers.forumManager.deleteReportAbuse();
		// Reached only when the delete call returns without throwing, and it runs on the calling
		// thread.
		NemoUIs.showToast(helpSettingFragment.getActivity(), "Delete report abuse board/article success!");
	}
}
