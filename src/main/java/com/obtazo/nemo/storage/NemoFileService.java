/*
 * Maps key paths to concrete files, either under the app's internal files directory or under the
 * external app folder via DeviceExternalStorage, and performs file operations on them: copying
 * from drawables, files and content URIs, creating, deleting and testing existence. It also reads
 * bundled JSON from assets, hands out temp files and per-user backup files, and prepares the
 * external folder tree with .nomedia markers. setupFoldersAndPlaceNoMediaFile fills the list of
 * scannable directories, so triggerMediaScannerIfRequired scans nothing until that method has run.
 */
package com.obtazo.nemo.storage;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.ImageUtils;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.Optional;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class NemoFileService {
	private final Context context;
	private final DeviceExternalStorage deviceExternalStorage;
	Logger logger = Logger.getInstance();
	/**
	 * Directories whose direct children may be handed to the media scanner; the list is filled
	 * only by setupFoldersAndPlaceNoMediaFile.
	 */
	final List<LocalKeyPath> scannableLocalKeyPath = new ArrayList<LocalKeyPath>();
	private static final String TEMP_FOLDER = "temp";
	private static final String DATA_FOLDER = "data";
	private static final String CAMERA_TEMP_JPG = "camera_temp.jpg";
	private final File internalDataDirectory;

	public NemoFileService(Context ct,
			DeviceExternalStorage deviceExternalStorage) {
		this.context = ct;
		this.deviceExternalStorage = deviceExternalStorage;
		internalDataDirectory = ct.getFilesDir();
	}

	public void copyDrawableResourceToLocal(String drawableName,
			LocalKeyPath target) throws IOException {
		Resources resource = context.getResources();
		// Looks the drawable up by name in this package's resources; an unknown name yields 0.
		int id = resource.getIdentifier(drawableName, "drawable",
				context.getPackageName());
		copyDrawableResourceToLocal(id, target);
	}

	public void copyDrawableResourceToLocal(int drawableId, LocalKeyPath target)
			throws IOException {
		Bitmap drawable = BitmapFactory.decodeResource(context.getResources(),
				drawableId);
		// Always writes PNG, whatever the target's extension.
		ImageUtils.compressBitmapTo(Bitmap.CompressFormat.PNG, drawable,
				target.toFile(this));
	}

	public void copyFileToLocalKeyPath(File toCopy, LocalKeyPath target)
			throws IOException {
		// The false argument means the copy does not keep the source's modification date.
		FileUtils.copyFile(toCopy, target.toFile(this), false);
	}

	public void copyLocalKeyPathToLocalKeyPath(LocalKeyPath source,
			LocalKeyPath target) throws IOException {
		FileUtils.copyFile(source.toFile(this), target.toFile(this), false);
	}

	public boolean copyUriToLocalKeyPath(Uri source, LocalKeyPath target) {
		InputStream src = null;
		try {
			// A failure to open the stream is also caught below, so any I/O error is logged and
			// returns false instead of throwing.
			src = context.getContentResolver().openInputStream(source);
			File f = target.toFile(this);
			FileOutputStream dest = new FileOutputStream(f);
			try {
				IOUtils.copy(src, dest);
			} finally {
				// The output is closed here, before the input, which the outer finally closes even
				// on failure.
				IOUtils.closeQuietly(dest);
			}
		} catch (IOException e) {
			logger.error("copy uri to file failed", e);
			return false;
		} finally {
			IOUtils.closeQuietly(src);
		}
		return true;
	}

	public File createFile(File file) throws IOException {
		// Existing files are returned untouched; otherwise the parent directories are made first
		// so that createNewFile can succeed.
		if (!Files.exists(file)) {
			file.getParentFile().mkdirs();
			file.createNewFile();
		}
		return file;
	}

	public File createFile(LocalKeyPath localKeyPath) throws IOException {
		File f = localKeyPath.toFile(this);
		return createFile(f);
	}

	public void delete(LocalKeyPath localKeyPath) {
		FileUtils.deleteQuietly(localKeyPath.toFile(this));
	}

	public final Optional<String> getDefaultStickerPackagesJson() {
		return getRawContent("sticker_packages"
				+ getSuffixByLocale(Locale.getDefault()) + ".json");
	}

	public final Optional<String> getDefaultStickerRootJson() {
		return getRawContent("sticker_root.json");
	}

	/**
	 * Maps the locale's string form to a resource suffix: zh_CN gives _zh_CN, zh_TW or zh_HK gives
	 * _zh_TW, and ja_JP gives _ja_JP. A locale without a country part, such as plain ja, or any
	 * other language gives the empty suffix.
	 */
	private static String getSuffixByLocale(final Locale locate) {
		String suffix = "";
		String[] arr = locate.toString().split("_");
		if (arr != null && arr.length != 0 && arr.length >= 2) {
			String language = arr[0];
			if (language.equalsIgnoreCase("zh")) {
				String country = arr[1];
				if (country.equalsIgnoreCase("CN")) {
					suffix = "_zh_CN";
				} else {
					suffix = "_zh_TW";
				}
			} else if (language.equalsIgnoreCase("ja")) {
				suffix = "_ja_JP";
			}
		}
		return suffix;
	}

	public File getExternalKeyPathFile(ExternalLocalKeyPath localKeyPath) {
		return getExternalKeyPathFile(localKeyPath.getKeyPath());
	}

	public File getExternalKeyPathFile(String keyPath) {
		// Drops everything up to the first slash, so "cubie/map/x" resolves to map/x inside the
		// external app folder; with no slash, indexOf gives -1 and the whole string is kept.
		String relativePath = keyPath.substring(keyPath.indexOf("/") + 1);
		return deviceExternalStorage.getFile(relativePath);
	}

	public File getInternalKeyPathFile(InternalLocalKeyPath internalLocalKeyPath) {
		return getInternalKeyPathFile(internalLocalKeyPath.getKeyPath());
	}

	public File getInternalKeyPathFile(String internalKeyPath) {
		// Parent directories are created here, so writing to the result needs no further setup.
		File res = new File(internalDataDirectory, internalKeyPath);
		if (!res.getParentFile().exists()) {
			res.getParentFile().mkdirs();
		}
		return res;
	}

	public File getKeyPathFile(LocalKeyPath localKeyPath) {
		return localKeyPath.toFile(this);
	}

	public long getKeyPathFileSize(LocalKeyPath keyPath) {
		return keyPath.toFile(this).length();
	}

	private Optional<String> getRawContent(String string) {
		InputStream in = null;
		try {
			in = context.getAssets().open(string);
			// Reads the whole asset as text; any failure to open or read it is logged and gives
			// absent.
			return Optional.of(IOUtils.toString(in));
		} catch (IOException e) {
			logger.error("getRawContent read from asset failed", e);
		} finally {
			IOUtils.closeQuietly(in);
		}
		return Optional.absent();
	}

	public File getSqliteBackupFile(String userUid, Date date) {
		// Yields a name like year_month_day.dump under data/<userUid>, so each user has one backup
		// file per day and a second call on the same day reuses that file.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd'.dump'",
				Locale.US);
		String f = sdf.format(date);
		return deviceExternalStorage.getFile(File.separator + DATA_FOLDER
				+ File.separator + userUid + File.separator + f);
	}

	public File getTempCameraPhoto() {
		return getTempFile(CAMERA_TEMP_JPG);
	}

	public File getTempFile() {
		// The name is a random UUID with no extension, so repeated calls get distinct files.
		return getTempFile(UUID.randomUUID().toString());
	}

	public File getTempFile(String filename) {
		// getFile only ensures that the app folder exists; the temp directory itself is created by
		// setupFoldersAndPlaceNoMediaFile. ExternalLocalKeyPath.createTempLocalKeyPath resolves to
		// this same directory.
		return new File(deviceExternalStorage.getFile(TEMP_FOLDER), filename);
	}

	public File getTempFolder() {
		return deviceExternalStorage.getFile(TEMP_FOLDER);
	}

	/**
	 * Returns false at the first key path whose file is missing; an empty list yields true.
	 */
	public boolean isAllLocalKeyPathFileExist(
			List<LocalKeyPath> shoudBeDeletedLocalKeyPaths) {
		for (LocalKeyPath k : shoudBeDeletedLocalKeyPaths) {
			if (!k.toFile(this).exists()) {
				return false;
			}
		}
		return true;
	}

	public boolean isLocalKeyPathFileExist(LocalKeyPath localKeyPath) {
		return isAllLocalKeyPathFileExist(Arrays.asList(localKeyPath));
	}

	public boolean isUnderScannableLocalKeyPath(File file) {
		for (LocalKeyPath tut : scannableLocalKeyPath) {
			File dir = tut.toFile(this);
			// Compares against the file's immediate parent, so files in nested subfolders of a
			// scannable directory do not match.
			if (StringUtils.equals(dir.getAbsolutePath(), file.getParentFile()
					.getAbsolutePath())) {
				logger.debug("can scan file:" + file.getAbsolutePath());
				return true;
			}
		}
		logger.debug("can not scan file:" + file.getAbsolutePath());
		return false;
	}

	public Collection<File> listAllBackups(String uid) {
		File dir = deviceExternalStorage.getFile(File.separator + DATA_FOLDER
				+ File.separator + uid);
		if (dir.exists() && dir.isDirectory()) {
			// Lists, without recursing, the files with the dump extension, which matches the names
			// produced by getSqliteBackupFile; a missing folder gives an empty list.
			return FileUtils.listFiles(dir, new String[] { "dump" }, false);
		} else {
			return new ArrayList<File>();
		}
	}

	public void setupFoldersAndPlaceNoMediaFile() {
		List<LocalKeyPath> ms = new ArrayList<LocalKeyPath>();
		ms.add(new ExternalLocalKeyPath("cubie/cubie_paint/"));
		ms.add(new ExternalLocalKeyPath("cubie/cubie_audio/s/"));
		ms.add(new ExternalLocalKeyPath("cubie/cubie_picture/s"));
		ms.add(new ExternalLocalKeyPath("cubie/cubie_video/s"));
		ms.add(new ExternalLocalKeyPath("cubie/cubie_voice/"));
		ms.add(new ExternalLocalKeyPath("cubie/temp/"));
		ms.add(new ExternalLocalKeyPath("cubie/map/"));
		ms.add(new ExternalLocalKeyPath("cubie/chatgroup/"));
		ms.add(new ExternalLocalKeyPath("cubie/cubie_wallpaper/"));
		ms.add(new ExternalLocalKeyPath("cubie/sticker/"));
		ms.add(new ExternalLocalKeyPath("cubie/fb_icon/"));
		ms.add(new ExternalLocalKeyPath("cubie/twitter_icon/"));
		ms.add(new ExternalLocalKeyPath("cubie/custom_sticker/"));
		// Each folder gets a .nomedia marker so that media apps skip it; a failure to create the
		// marker is ignored.
		for (LocalKeyPath lkp : ms) {
			File dir = lkp.toFile(this);
			dir.mkdirs();
			File nomedia = new File(dir, ".nomedia");
			if (!nomedia.exists()) {
				try {
					nomedia.createNewFile();
				} catch (IOException e1) {
				}
			}
		}

		// Any marker at the app root is removed, leaving only the per-folder ones.
		delete(new ExternalLocalKeyPath("cubie/.nomedia"));

		// Pictures stay hidden from galleries only while the preference asks for it; otherwise
		// that folder's marker is removed.
		if (!NemoManagers.pref.isHidePicturesFromGallery()) {
			delete(new ExternalLocalKeyPath(
					"cubie/cubie_picture/.nomedia"));
		}
		// Each call appends these four entries again; they feed isUnderScannableLocalKeyPath.
		this.scannableLocalKeyPath.add(new ExternalLocalKeyPath(
				"cubie/cubie_picture/"));
		this.scannableLocalKeyPath.add(new ExternalLocalKeyPath(
				"cubie/cubie_video/"));
		this.scannableLocalKeyPath.add(new ExternalLocalKeyPath(
				"cubie/cubie_audio/"));
		this.scannableLocalKeyPath.add(new ExternalLocalKeyPath(
				"cubie/cubie_forum/"));
	}

	public void triggerMediaScannerIfRequired(File file) {
		// The check goes through the service held by NemoManagers, and only files directly inside
		// a scannable directory are scanned.
		if (NemoManagers.nemoFileService.isUnderScannableLocalKeyPath(file)) {
			MediaScannerConnection.scanFile(context,
					new String[] { file.getAbsolutePath() }, null, null);
		}
	}

}
