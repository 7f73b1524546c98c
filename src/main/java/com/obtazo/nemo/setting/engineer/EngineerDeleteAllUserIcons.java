/*
 * Engineer-menu action that deletes the files in the app's private icon directory and prints how
 * many were listed.
 */
package com.obtazo.nemo.setting.engineer;

import com.obtazo.nemo.setting.HelpSettingActivity;

import java.io.File;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;

public final class EngineerDeleteAllUserIcons extends EngineerRunnable {

	private HelpSettingActivity.HelpSettingFragment helpSettingFragment;

	public EngineerDeleteAllUserIcons(HelpSettingActivity.HelpSettingFragment helpSettingFragment) {
		super("Delete All User Icons", "");
		this.helpSettingFragment = helpSettingFragment;
	}

	@Override
	public void run() {
		File iconDir = new File(helpSettingFragment.getActivity().getFilesDir(), "icon");
		// Every file matches, but the null directory filter keeps the search to the icon directory
		// itself, so subdirectories are not entered.
		Collection<File> files = FileUtils.listFiles(iconDir, TrueFileFilter.TRUE, null);
		for (File file : files) {
			FileUtils.deleteQuietly(file);
		}
		// This counts the files that were listed, not confirmed deletions, because deleteQuietly
		// swallows failures.
		System.out.println(">>> " + files.size() + " icons deleted");
	}
}
