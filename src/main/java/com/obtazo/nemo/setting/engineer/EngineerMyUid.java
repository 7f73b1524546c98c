/*
 * Engineer-menu entry whose summary shows the stored username, read once at construction. Tapping
 * it opens a dummy activity and prints the username and the uid to standard output.
 */
package com.obtazo.nemo.setting.engineer;

import android.content.Intent;

import com.obtazo.nemo.DummyActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.setting.HelpSettingActivity;

public final class EngineerMyUid extends EngineerRunnable {

	private HelpSettingActivity.HelpSettingFragment helpSettingFragment;

	public EngineerMyUid(HelpSettingActivity.HelpSettingFragment helpSettingFragment) {
		super("My CubieId", NemoManagers.pref.getUsername());
		this.helpSettingFragment = helpSettingFragment;
	}

	@Override
	public void run() {
		helpSettingFragment.startActivity(new Intent(helpSettingFragment.getActivity(), DummyActivity.class));
		// These values are read fresh here, unlike the summary.
		System.out.println(">>>>> My CubieId: " + NemoManagers.pref.getUsername());
		System.out.println(">>>>> My Uid: " + NemoManagers.pref.getUid());
	}
}
