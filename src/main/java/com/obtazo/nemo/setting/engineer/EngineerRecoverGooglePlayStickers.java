/*
 * Engineer-menu action that asks the sticker billing helper to recover purchases from the Google
 * Play inventory, toasts the recovered count and destroys the helper once the future completes.
 */
package com.obtazo.nemo.setting.engineer;

import com.obtazo.future.IFuture;
import com.obtazo.nemo.setting.HelpSettingActivity;
import com.obtazo.nemo.sticker.StickerInAppBilling;
import com.obtazo.nemo.util.NemoUIs;

public final class EngineerRecoverGooglePlayStickers extends EngineerRunnable {

	private HelpSettingActivity.HelpSettingFragment helpSettingFragment;

	public EngineerRecoverGooglePlayStickers(HelpSettingActivity.HelpSettingFragment helpSettingFragment) {
		super("Recover google play stickers", "");
		this.helpSettingFragment = helpSettingFragment;
	}

	@Override
	public void run() {
		StickerInAppBilling billing = new StickerInAppBilling(helpSettingFragment.getActivity());
		IFuture<Void> future = billing
			.tryRecoverAllPurchaseFromGoogleInventory()
			.consume(count -> {
				NemoUIs.showToast(helpSettingFragment.getActivity(), "total recovered:" + count + ", you have to manually download them again");
			});
		// The helper is destroyed from the completion callback, not right away, so it stays alive
		// while the returned future is pending.
		future.whenComplete(billing::destroy);
	}
}
