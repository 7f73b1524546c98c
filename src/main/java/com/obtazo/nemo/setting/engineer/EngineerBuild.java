/*
 * Engineer-menu entry whose summary shows the server type and the user's A/B test group; tapping
 * it opens the intro activity from the help-settings fragment.
 */
package com.obtazo.nemo.setting.engineer;

import android.content.Intent;

import com.obtazo.nemo.Constants;
import com.obtazo.nemo.IntroActivity;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.setting.HelpSettingActivity;

public final class EngineerBuild extends EngineerRunnable {

	private HelpSettingActivity.HelpSettingFragment helpSettingFragment;

	public EngineerBuild(HelpSettingActivity.HelpSettingFragment helpSettingFragment) {
		// The summary is built once here, so a later group change shows only when the entry is
		// recreated.
		super("Build", Constants.SERVER_TYPE.toString() + " - AbTestGroup."
				+ AnalyticsServices.getInstance().getUserAbTestGroup());
		this.helpSettingFragment = helpSettingFragment;
	}

	@Override
	public void run() {
		helpSettingFragment.startActivity(new Intent(helpSettingFragment.getActivity(), IntroActivity.class));
	}
}
