/*
 * Keeps files in device storage within bounds. Media folders are trimmed by file count per media
 * type, and the temp folder by total size, both deleting the oldest files first by last-modified
 * time. The temp folder can also be deleted outright. The time of the last trim or purge is saved
 * in preferences, and needToTrimTempDir compares against it to allow at most one trim per day.
 */
package com.obtazo.nemo.util;

import android.content.Context;
import android.util.Pair;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.android.service.MediaType;
import com.obtazo.nemo.storage.DeviceExternalStorage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;

public class FileCacheManager {
	
	private static final Logger logger = Logger.getInstance(FileCacheManager.class);
	private static final RemoteAccessLog fileLogger = RemoteAccessLog.RemoteAccessLogFactory.getLogger();
	
	/**
	 * Hidden files are neither counted nor deleted.
	 */
	private static final IOFileFilter fileFilter = HiddenFileFilter.VISIBLE;

	/**
	 * One day, 86,400,000 ms.
	 */
	private static final long TRIM_TEMP_DIR_INTERVAL = 24L * 60 * 60 * 1000;
	/**
	 * 50 MiB, 52,428,800 bytes.
	 */
	private static final long TEMP_DIR_MAX_BYTES = 50L * 1024 * 1024;

	/**
	 * Per-type caps used by removeMediaFiles(Context); a type without an entry is never trimmed
	 * there.
	 */
	private static final Map<MediaType, Integer> maxNumberOfFiles = new HashMap<MediaType, Integer> ();
	static {
		maxNumberOfFiles.put(MediaType.VOICE, 1000);
		maxNumberOfFiles.put(MediaType.PICTURE, 1000);
		maxNumberOfFiles.put(MediaType.PAINT, 500);
		maxNumberOfFiles.put(MediaType.VIDEO, 500);
		maxNumberOfFiles.put(MediaType.MAP, 500);
	}
	
	public static void purgeTempDir() throws IOException {
		File dir =  DeviceExternalStorage.getInstance().getFile("temp");
		FileUtils.deleteDirectory(dir);
		// Saving the time makes needToTrimTempDir return false for the next day.
		NemoManagers.pref.saveLastTrimTempCacheTime();
	}
	
	
	public static void removeMediaFiles(Context context) {
		boolean someDeleted = false;
		for (Map.Entry<MediaType, Integer> e : maxNumberOfFiles.entrySet()) {
			// The non-short-circuit |= runs the trim for every type even after one has deleted
			// files.
			someDeleted |= FileCacheManager.removeMediaFiles(context, e.getKey(), e.getValue());
		}
		if (someDeleted) {
			// One gallery rescan covers all types.
			NemoManagers.broadcastService.broadcastScanGallery();
		}
	}
	
	/**
	 * Deletes the oldest files of the given type until at most trimToNumber remain.
	 *
	 * @return true if some files deleted, otherwise false
	 */
	public static boolean removeMediaFiles(Context context, MediaType type, int trimToNumber) {
		boolean someDeleted = false;
		File folder = DeviceExternalStorage.getInstance().getFile(type.getLocalPreserveFolder());
		if (Files.exists(folder)) {
			// A null directory filter means only files directly in the folder are counted;
			// subfolders are not searched.
			List<Pair<File, Long>> files = sortedByLastModified(FileUtils.iterateFiles(folder, fileFilter, null));

			int before = files.size();
			fileLogger.debug(type + " before:" + before, "FileCacheManager.removeMediaFiles");
			if(files.size() > trimToNumber) {
				// Keeps the oldest surplus: 1200 files with a cap of 1000 gives subList(0, 200),
				// the 200 oldest.
				files = files.subList(0, files.size() - trimToNumber);
				int deleted = 0;
				for (Pair<File, Long> fl : files) {
					FileUtils.deleteQuietly(fl.first);
					deleted++;
				}
				fileLogger.debug(type + " after:" + (before - deleted), "FileCacheManager.removeMediaFiles");
				someDeleted = true;
			}
		}
		return someDeleted;
	}
	
	/**
	 * Reads each file's last-modified time once and sorts oldest first, so the later deletions
	 * follow a fixed order.
	 */
	private static List<Pair<File, Long>> sortedByLastModified(Iterator<File> itr) {
		List<Pair<File, Long>> files = new ArrayList<Pair<File,Long>>();
		while (itr.hasNext()) {
			File file = itr.next();
			files.add(new Pair<File, Long>(file, file.lastModified()));
		}
		Collections.sort(files, new Comparator<Pair<File, Long>>() {

			@Override
			public int compare(Pair<File, Long> f1, Pair<File, Long> f2) {
				return Long.valueOf(f1.second).compareTo(f2.second);
			}
		});
		
		return files;
	}

	/**
	 * True once a day has passed since the temp folder was last trimmed or purged.
	 */
	public static boolean needToTrimTempDir() {
		return System.currentTimeMillis() - NemoManagers.pref.getLastTrimTempCacheTime() > TRIM_TEMP_DIR_INTERVAL;
	}

	/**
	 * Trims the whole temp folder to TEMP_DIR_MAX_BYTES.
	 */
	public static void trimTempDir() {
		trimTempDir("temp", TEMP_DIR_MAX_BYTES);
	}

	/**
	 * Deletes the oldest files under the folder (a path in the device storage, subfolders
	 * included) until the rest take at most maxBytes, then records the trim time.
	 */
	public static void trimTempDir(String path, long maxBytes) {
		File dir = DeviceExternalStorage.getInstance().getFile(path);
		if (Files.exists(dir) && dir.isDirectory()) {
			// Passing fileFilter as the directory filter searches visible subfolders too.
			List<Pair<File, Long>> files = sortedByLastModified(FileUtils.iterateFiles(dir, fileFilter, fileFilter));
			long total = 0;
			for (Pair<File, Long> fl : files) {
				total += fl.first.length();
			}
			// For example, 60 MiB total and a 50 MiB limit: the oldest files go until the sum is
			// at most 50 MiB.
			for (Pair<File, Long> fl : files) {
				if (total <= maxBytes) {
					break;
				}
				long length = fl.first.length();
				// The total drops only when the delete succeeds, so a file that can't be removed
				// still counts.
				if (FileUtils.deleteQuietly(fl.first)) {
					total -= length;
				}
			}
			fileLogger.debug(path + " trimmed to " + total + " bytes", "FileCacheManager.trimTempDir");
		}
		// Saved even when the folder is missing, so the daily check waits a full day either way.
		NemoManagers.pref.saveLastTrimTempCacheTime();
	}
	
	/**
	 * Only static methods, so instances are not created.
	 */
	private FileCacheManager(){
	    super();
    }
}
