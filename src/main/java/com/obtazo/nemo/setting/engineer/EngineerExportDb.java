package com.obtazo.nemo.setting.engineer;

import com.obtazo.nemo.storage.DeviceExternalStorage;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public final class EngineerExportDb extends EngineerRunnable {

	public EngineerExportDb() {
		super("Export database", "");
	}

	@Override
	public void run() {
		// Copies the database file at this fixed path to nemo.db in external storage. A failure is
		// only printed.
		File in = new File("/data/data/com.obtazo.nemo/databases/nemo");
		File out = DeviceExternalStorage.getInstance().getFile("nemo.db");
		try {
			FileUtils.copyFile(in, out);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
