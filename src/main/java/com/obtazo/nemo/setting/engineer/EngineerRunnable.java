/*
 * Base for engineer-menu actions that run synchronously on the caller's thread. It remembers the
 * preference it was shown in, so later title or summary updates reach the screen.
 */
package com.obtazo.nemo.setting.engineer;

import android.preference.Preference;

import org.apache.commons.lang3.StringUtils;

public abstract class EngineerRunnable implements IEngineerFunction, Runnable {

	private Preference preference;
	private String title;
	private String summary;

	public EngineerRunnable(String title, String summary) {
		this.title = title;
		this.summary = summary;
	}

	@Override
	public final void executeFunction() {
		run();
	}

	@Override
	public final void showInPreference(Preference preference) {
		// Kept so updateSummary and updateTitle can refresh it; before this call they only change
		// the stored text.
		this.preference = preference;
		preference.setTitle(title);
		if (!StringUtils.isBlank(summary)) {
			preference.setSummary(summary);
		}
	}

	public final void updateSummary(String summary) {
		this.summary = summary;
		if (this.preference != null) {
			this.preference.setSummary(summary);
		}
	}

	public final void updateTitle(String title) {
		this.title = title;
		if (this.preference != null) {
			this.preference.setTitle(title);
		}
	}
}
