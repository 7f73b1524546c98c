/*
 * Writes a small JPEG copy of a chat group's wallpaper on a background thread. The destination
 * comes from the group's own wallpaper, or else from the default wallpaper preference. The full
 * image is then decoded, scaled down and compressed at quality 60.
 */
package com.obtazo.nemo.background;

import android.content.Context;
import android.graphics.Bitmap;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.setting.wallpaper.WallpaperData;
import com.obtazo.nemo.util.ImageUtils;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.Optional;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class GenSmallWallpaperTask implements BackgroundRunnable {

	private static final long serialVersionUID = 4029314044470525922L;
	private static final Logger debugLogger = Logger.getInstance(GenSmallWallpaperTask.class);
	
	private final ChatGroup chatGroup;
	
	/**
	 * chatGroup travels with the task through intent serialization, so its class has to be
	 * serializable.
	 */
	public GenSmallWallpaperTask(ChatGroup chatGroup) {
		this.chatGroup = chatGroup;
	}

	@Override
	public void runInBackground(Context context) {
		
		debugLogger.debug("chatGroup:"+chatGroup.getTitle());

		File wallpaperFile = NemoManagers.chatGroupManager.getWallpaperFile(chatGroup);
		File smallWallpaperFile = null;
		if (NemoManagers.chatGroupManager.hasSetSpecificWallpaper(chatGroup)) {			
			smallWallpaperFile = WallpaperData.createLocalKeyPath(true, chatGroup.getBackgroundFileName()).toFile(NemoManagers.nemoFileService);
		} else {
			String defaultWallpaperFileNameOrCode = NemoManagers.pref.getDefaultWallpaperFileName();
			
			if (!WallpaperData.isDefaultWallpaper(defaultWallpaperFileNameOrCode)) {
				smallWallpaperFile = WallpaperData.createLocalKeyPath(true, defaultWallpaperFileNameOrCode).toFile(NemoManagers.nemoFileService);
			}
		}

		if (wallpaperFile == null || smallWallpaperFile == null) {
			return;
		}

		debugLogger.debug("wallpaperFile:"+wallpaperFile);
		
		// If decoding fails, nothing is written and any existing small file stays as it was.
		Optional<Bitmap> opScaledDownImage = ImageUtils.decodeAndScaleDownToBitmap(wallpaperFile.getAbsolutePath(), 0, 100);
		if (!opScaledDownImage.isPresent()) {
			debugLogger.debug("image decode failed");
			return;
		}

		Bitmap target = opScaledDownImage.get();
		FileOutputStream fileOutputStream = null;
		try {
			debugLogger.debug("write scaled down image to:"+smallWallpaperFile);
			fileOutputStream = new FileOutputStream(smallWallpaperFile);
			target.compress(Bitmap.CompressFormat.JPEG, 60, fileOutputStream);	
		} catch (IOException e) {
			e.printStackTrace();
			debugLogger.debug("ioexception:"+e);
		} finally {
			ImageUtils.recycleQuietly(target);
			IOUtils.closeQuietly(fileOutputStream);
		}
	}

}
