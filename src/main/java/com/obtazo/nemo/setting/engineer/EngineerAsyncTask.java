/*
 * Adapts RpcAsyncTask to the engineer-function interface: triggering the function starts the task,
 * and the menu entry shows the stored title and summary. Subclasses supply doInBackground and may
 * override the empty hooks.
 */
package com.obtazo.nemo.setting.engineer;

import android.content.Context;
import android.preference.Preference;

import com.obtazo.nemo.util.RpcAsyncTask;

import org.apache.commons.lang3.StringUtils;

public abstract class EngineerAsyncTask<Progress, Result> extends RpcAsyncTask<Void, Progress, Result>
		implements IEngineerFunction {

	private final String title;
	private final String summary;

	public EngineerAsyncTask(Context context, String title, String summary) {
		super(context);
		this.title = title;
		this.summary = summary;
	}

	@Override
	public final void executeFunction() {
		// An AsyncTask runs once per instance, so calling this again on the same object throws
		// IllegalStateException.
		execute();
	}

	@Override
	public final void showInPreference(Preference preference) {
		preference.setTitle(title);
		// A blank or null summary leaves the preference's existing summary untouched.
		if (!StringUtils.isBlank(summary)) {
			preference.setSummary(summary);
		}
	}

	@Override
	protected void postExecuteSuccess(Result result) {
		// default engineer don't have
	}

	@Override
	protected void postExecute() {
		// default engineer don't have
	}

}
