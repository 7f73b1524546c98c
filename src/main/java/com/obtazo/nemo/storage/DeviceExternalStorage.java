/*
 * Resolves paths inside one app folder at the root of external storage, which is created when the
 * lazily built shared instance is first constructed. getFile also creates missing parent
 * directories, so callers can write to the returned file directly.
 */
package com.obtazo.nemo.storage;

import android.os.Environment;

import java.io.File;

public class DeviceExternalStorage {
	public static DeviceExternalStorage instance;
	private static final String APP_DIR = "cubie";
	private final File appDir;

	public synchronized static DeviceExternalStorage getInstance() {
		if (instance == null) {
			instance = new DeviceExternalStorage();
		}
		return instance;
	}

	private DeviceExternalStorage() {
		File externalDir = Environment
				.getExternalStorageDirectory();
		appDir = new File(externalDir, APP_DIR);
		if (!appDir.exists()) {
			appDir.mkdir();
		}
	}

	public File getFile(String appRelativePath) {
		File file = new File(appDir, appRelativePath);
		// Only the parent is created; the returned path itself may not exist yet.
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		return file;
	}

	public boolean isMediaMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	

}
