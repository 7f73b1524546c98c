/*
 * Engineer entry that inverts the static test flag on StickerManager every time it runs and prints
 * the new value to standard output, where it stays until changed again.
 */
package com.obtazo.nemo.setting.engineer;

import com.obtazo.nemo.sticker.model.StickerManager;

public final class EngineerTestInvalidSticker extends EngineerRunnable {

	public EngineerTestInvalidSticker() {
		super("StickerManager.testStickerNotFoundAndNotVisible", "");
	}

	@Override
	public void run() {
		StickerManager.testStickerNotFoundAndNotVisible = !StickerManager.testStickerNotFoundAndNotVisible;
		System.out.println(">>>>> StickerManager.testStickerNotFoundAndNotVisible: " + StickerManager.testStickerNotFoundAndNotVisible);
	}

}
