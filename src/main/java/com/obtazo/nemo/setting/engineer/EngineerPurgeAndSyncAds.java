/*
 * Background engineer action that purges the stored ad items, syncs them again and then clears the
 * file-cache temp directory. It shows a toast when the task succeeds.
 */
package com.obtazo.nemo.setting.engineer;

import android.content.Context;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.setting.HelpSettingActivity;
import com.obtazo.nemo.util.FileCacheManager;
import com.obtazo.nemo.util.NemoUIs;

import java.io.IOException;

public final class EngineerPurgeAndSyncAds extends EngineerAsyncTask<Void, Void> {

	private HelpSettingActivity.HelpSettingFragment helpSettingFragment;

	public EngineerPurgeAndSyncAds(HelpSettingActivity.HelpSettingFragment helpSettingFragment, Context context) {
		super(context, "Purge Ads and Sync Again", "");
		this.helpSettingFragment = helpSettingFragment;
	}

	@Override
	protected Void doInBackground(Void... params) throws AsyncException, DomainException {
		NemoManagers.adsManager.purgeAdItems();
		// The sync follows the purge, so an exception from either one ends the task before the
		// temp purge runs.
		NemoManagers.adsManager.syncAdItems();
		try {
			FileCacheManager.purgeTempDir();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void postExecuteSuccess(Void result) {
		NemoUIs.showToast(helpSettingFragment.getActivity(), "Sync Ads successfully");
	}

}
