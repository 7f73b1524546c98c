/*
 * Background engineer action that walks every sticker category in order and finds or loads each
 * sendable package for the stored user id, then toasts when the task succeeds.
 */
package com.obtazo.nemo.setting.engineer;

import android.content.Context;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.setting.HelpSettingActivity;
import com.obtazo.nemo.util.NemoUIs;

import java.util.List;

public final class EngineerRestoreStickerPackages extends EngineerAsyncTask<Void, Void> {

	private HelpSettingActivity.HelpSettingFragment helpSettingFragment;

	public EngineerRestoreStickerPackages(HelpSettingActivity.HelpSettingFragment helpSettingFragment, Context context) {
		super(context, "Restore sticker packages", "");
		this.helpSettingFragment = helpSettingFragment;
	}

	@Override
	protected Void doInBackground(Void... params) throws AsyncException, DomainException {
		List<String> categoryCodes = NemoManagers.stickerManager.listCategoriesByOrder();
		for (String categoryCode : categoryCodes) {
			List<String> packageCodes = NemoManagers.stickerManager.listSendableStickerPackageCodes(categoryCode);
			// A category whose package list is null is skipped, and an empty list simply adds
			// nothing.
			if (packageCodes != null) {
				for (String packageCode : packageCodes) {
					// Packages load one at a time on the background thread, and an exception from
					// any load ends the loop, leaving later packages unloaded.
					NemoManagers.stickerManager.findOrLoadStickerPackage(helpSettingFragment.getActivity(), NemoManagers.pref.getUid(), packageCode);
				}
			}
		}
		return null;
	}

	@Override
	protected void postExecuteSuccess(Void result) {
		NemoUIs.showToast(helpSettingFragment.getActivity(), "Restore complete");
	}

}
