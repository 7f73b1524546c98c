/*
 * Background engineer action that removes the sticker image folder and the sticker thumbnail temp
 * folder from device external storage.
 */
package com.obtazo.nemo.setting.engineer;

import android.content.Context;

import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.storage.DeviceExternalStorage;

import java.io.File;

import org.apache.commons.io.FileUtils;

public final class EngineerDeleteStickerImages extends EngineerAsyncTask<Void, Void> {

	public EngineerDeleteStickerImages(Context context) {
		super(context, "刪除所有 stickers 的圖片" ,"");
	}

	@Override
	protected Void doInBackground(Void... params) throws AsyncException, DomainException {
		FileUtils.deleteQuietly(DeviceExternalStorage.getInstance().getFile("sticker"));
		// deleteQuietly removes directories recursively and ignores failures or missing paths, so
		// no error reaches the task even if nothing was deleted.
		FileUtils.deleteQuietly(DeviceExternalStorage.getInstance().getFile("temp" + File.separator + "sticker_thumbnail"));
		return null;
	}
}
