/*
 * Engineer-menu action that clears the favourite forum boards through the forum daemon, then
 * confirms with a toast on the help-settings activity.
 */
package com.obtazo.nemo.setting.engineer;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.setting.HelpSettingActivity;
import com.obtazo.nemo.util.NemoUIs;

public final class EngineerClearFavoriteForumBoard extends EngineerRunnable {

	private HelpSettingActivity.HelpSettingFragment helpSettingFragment;

	public EngineerClearFavoriteForumBoard(HelpSettingActivity.HelpSettingFragment helpSettingFragment) {
		super("清除 Favorite Forum Board", "");
		this.helpSettingFragment = helpSettingFragment;
	}

	@Override
	public void run() {
		NemoManagers.forumDaemon.clearFavoriteForumBoard();
		// The toast appears only if the clear call returns without throwing.
		NemoUIs.showToast(helpSettingFragment.getActivity(), "Clear favorite forum boards success!");
	}
}
