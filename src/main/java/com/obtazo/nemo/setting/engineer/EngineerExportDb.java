package com.obtazo.nemo.setting.engineer;

import android.content.Context;

import com.obtazo.nemo.db.NemoDatabaseHelper;
import com.obtazo.nemo.storage.DeviceExternalStorage;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public final class EngineerExportDb extends EngineerRunnable {

	private final Context context;

	public EngineerExportDb(Context context) {
		super("Export database", "");
		this.context = context;
	}

	@Override
	public void run() {
		// Copies the database file, where Android keeps it, to nemo.db in external storage. A
		// failure is only printed.
		File in = context.getDatabasePath(NemoDatabaseHelper.DATABASE_NAME);
		File out = DeviceExternalStorage.getInstance().getFile("nemo.db");
		try {
			FileUtils.copyFile(in, out);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
