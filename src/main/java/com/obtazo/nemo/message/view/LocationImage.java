/*
 * Describes a map image kept in a local file, for the image loader. The constructor fixes a crop
 * size from the screen width. load decodes the file and cuts a centered region of that size, and
 * predictSize reserves the same size on the view before the bitmap arrives. keyEquals and
 * keyHashCode identify the image by its file, and isLoading reports whether the last load found no
 * file.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.obtazo.nemo.util.AbstractLoadableImage;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.NemoUIs;

import java.io.File;

public class LocationImage extends AbstractLoadableImage {

	private final File mapFile;
	private final int targetWidth;
	private final int targetHeight;
	private boolean isLoading;
	
	public LocationImage(Context context, File mapFile) {
		this.mapFile = mapFile;
        int screenWidth = NemoUIs.getScreenWidth(context);
		// Crop width is three fifths of the screen width, capped at 640, and height keeps a
		// 640:480 ratio: a 720 px screen gives 432 by 324, and a 1080 px screen gives 648, capped
		// to 640 by 480.
		this.targetWidth = Math.min(screenWidth * 3 / 5, 640);
		this.targetHeight = targetWidth * 480 / 640;
	}

	@Override
	public boolean isLoading() {
		return isLoading;
	}

	@Override
	public boolean keyEquals(Object o) {
		boolean equal = false;
		if (this == o) {
			equal = true;
		} else if (o == null) {
			equal = false;
		} else if (getClass() != o.getClass()) {
			equal = false;
		} else {
			LocationImage other = (LocationImage) o;
			if (mapFile == null) {
				equal = other.mapFile == null;
			} else if (other.mapFile == null || mapFile.exists() != other.mapFile.exists()) {
				equal = false;
			} else if (mapFile.length() != other.mapFile.length()) {
				equal = false;
			} else if (!mapFile.equals(other.mapFile)) {
				equal = false;
			} else {
				equal = true;
			}
		}
		return equal;
	}

	@Override
	public int keyHashCode() {
		final int prime = 31;
		int result = 1;
		// Only the path feeds the hash, which stays consistent with keyEquals because equal keys
		// always have equal paths.
		result = prime * result + ((mapFile == null) ? 0 : mapFile.hashCode());
		return result;
	}

	@Override
	public Bitmap load(Context context) {
		// Reset on every load: a missing file marks the image as loading and returns null, and a
		// later load after the file exists clears the flag.
		isLoading = !Files.exists(mapFile);
		if (isLoading) {
			return null;
		}
		
		Bitmap bitmap = BitmapFactory.decodeFile(mapFile.getAbsolutePath());
		if (bitmap == null) {
			return null;
		}
		// The offsets center the crop in a 640 by 480 source; for 432 by 324 the region starts at
		// (104, 78).
		bitmap = Bitmap.createBitmap(bitmap, (640 - targetWidth)/2, (480 - targetHeight)/2, targetWidth, targetHeight);
		return bitmap;
	}

	@Override
	public void predictSize(float density, View view) {
		view.setMinimumHeight(targetHeight);
		view.setMinimumWidth(targetWidth);
	}

	@Override
	public boolean showLoadingAnimation() {
		return true;
	}

}
