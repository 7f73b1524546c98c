/*
 * Engineer-menu action that opens the create-forum-board screen, launched through the
 * help-settings fragment with its activity as the intent context.
 */
package com.obtazo.nemo.setting.engineer;

import android.content.Intent;

import com.obtazo.nemo.forum.CreateBoardActivity;
import com.obtazo.nemo.setting.HelpSettingActivity;

public final class EngineerCreateBoard extends EngineerRunnable {

	/**
	 * Supplies both the launching context and the startActivity call.
	 */
	private HelpSettingActivity.HelpSettingFragment helpSettingFragment;

	public EngineerCreateBoard(HelpSettingActivity.HelpSettingFragment helpSettingFragment) {
		super("Create Forum Board", "");
		this.helpSettingFragment = helpSettingFragment;
	}

	@Override
	public void run() {
		helpSettingFragment.startActivity(new Intent(helpSettingFragment.getActivity(), CreateBoardActivity.class));
	}
}
