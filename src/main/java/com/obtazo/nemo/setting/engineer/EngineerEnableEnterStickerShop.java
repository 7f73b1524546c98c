/*
 * Engineer-menu action that opens the sticker shop screen directly, launched through the
 * help-settings fragment with its activity as the intent context.
 */
package com.obtazo.nemo.setting.engineer;

import android.content.Intent;

import com.obtazo.nemo.setting.HelpSettingActivity;
import com.obtazo.nemo.sticker.StickerShopActivity;

public final class EngineerEnableEnterStickerShop extends EngineerRunnable {

	private HelpSettingActivity.HelpSettingFragment helpSettingFragment;

	public EngineerEnableEnterStickerShop(HelpSettingActivity.HelpSettingFragment helpSettingFragment) {
		super("Enter Sticker Shop", "");
		this.helpSettingFragment = helpSettingFragment;
	}

	@Override
	public void run() {
		// The intent carries no extras.
		Intent intent = new Intent(helpSettingFragment.getActivity(), StickerShopActivity.class);
		helpSettingFragment.startActivity(intent);
	}
}
