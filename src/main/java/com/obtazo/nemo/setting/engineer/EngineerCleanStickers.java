/*
 * Background engineer action that reloads the sticker tables and then updates the sticker root for
 * the stored user id. Its summary warns that sticker packages must be downloaded again.
 */
package com.obtazo.nemo.setting.engineer;

import android.content.Context;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.setting.HelpSettingActivity;

public final class EngineerCleanStickers extends EngineerAsyncTask<Void, Void> {

	private HelpSettingActivity.HelpSettingFragment helpSettingFragment;

	public EngineerCleanStickers(HelpSettingActivity.HelpSettingFragment helpSettingFragment, Context context) {
		super(context, "清空 sticker 相關 tables", "sticker packages 必須重新下載");
		this.helpSettingFragment = helpSettingFragment;
	}

	@Override
	protected Void doInBackground(Void... params) throws AsyncException, DomainException {
		NemoManagers.stickerManager.reloadStickerTables(helpSettingFragment.getActivity());
		// Runs only if the reload returned without throwing, and uses the uid held in preferences.
		NemoManagers.stickerManager.updateStickerRoot(helpSettingFragment.getActivity(), NemoManagers.pref.getUid());
		return null;
	}

}
