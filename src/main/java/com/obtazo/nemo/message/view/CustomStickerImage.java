/*
 * A custom-sticker file on local storage, exposed as an image that the ImageLoader can load. Its
 * key depends only on the file, load decodes the file scaled for the screen density, and
 * predictSize reserves a square placeholder before the load ends. The width is given in dp and
 * converted to pixels once, in the constructor.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;

import com.obtazo.nemo.util.AbstractLoadableImage;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.NemoUIs;

import java.io.File;

public class CustomStickerImage extends AbstractLoadableImage {

	private final File file;
	
	/**
	 * This pixel width is used for both the minimum width and the minimum height in predictSize.
	 */
	private final int widthInPixel;

	
	public CustomStickerImage(final Context context, final File file, int width) {
		super();
		this.file = file;
		this.widthInPixel = NemoUIs.toPixel(context, width);
	}

	/**
	 * Keys match when both files are equal or both are null. The width plays no part, so the same
	 * file requested at two widths gives equal keys.
	 */
	@Override
	public boolean keyEquals(Object o) {
		boolean result = true;
		if (this == o) {
			result = true;
		} else if (o == null) {
			result = false;
		} else if (getClass() != o.getClass()) {
			result = false;
		} else {
			CustomStickerImage other = (CustomStickerImage) o;
			if (file == null) {
				if (other.file != null) {
					result = false;
				}
			} else if (!file.equals(other.file)) {
				result = false;
			}
		}
		return result;
	}

	@Override
	public int keyHashCode() {
		// Only the file feeds the hash, which keeps it consistent with keyEquals.
		return 31 + (file == null ? 0 : file.hashCode());
	}

	@Override
	public Bitmap load(final Context context) {
		// A missing file returns null instead of attempting a decode.
		if (Files.exists(file)) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The source density depends on the SDK level, and the target is the device's
			// densityDpi, so BitmapFactory scales by target/source. For example, at 480 dpi on SDK
			// 9 or later, 480/320 = 1.5, so a 200 px wide file decodes 300 px wide.
			if (Build.VERSION.SDK_INT < 9) {
				options.inDensity = 240;
			} else {
				options.inDensity = 320;
			}
			
			DisplayMetrics dMetrics = context.getResources().getDisplayMetrics();
			options.inTargetDensity = dMetrics.densityDpi;

			Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			return bitmap;
		} else {
			return null;
		}
	}

	@Override
	public void predictSize(final float density, final View view) {
		view.setMinimumWidth(widthInPixel);
		view.setMinimumHeight(widthInPixel);
	}

}
