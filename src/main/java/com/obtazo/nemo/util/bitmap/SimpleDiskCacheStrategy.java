/*
 * Strategy that writes bitmaps in one fixed format and quality and names cache entries by target
 * size plus a caller-given name; createJpeg fixes the format to JPEG at quality 90.
 */
package com.obtazo.nemo.util.bitmap;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;

import java.io.OutputStream;

public class SimpleDiskCacheStrategy implements DiskCacheStrategy {
	
	private final String uniqueName;
	private final int width;
	private final int height;
	private final CompressFormat compressFormat;
	private final int jpegQuality;
	

	public static SimpleDiskCacheStrategy createJpeg(String uniqueName, int width, int height) {
		return new SimpleDiskCacheStrategy(uniqueName, width, height, CompressFormat.JPEG, 90);
	}
	
	public SimpleDiskCacheStrategy(String uniqueName, int width, int height, CompressFormat compressFormat, int jpegQuality) {
		this.uniqueName = uniqueName;
		this.width = width;
		this.height = height;
		this.compressFormat = compressFormat;
		this.jpegQuality = jpegQuality;
	}
	
	@Override
	public boolean compress(Bitmap bitmap, OutputStream stream) {
		// Bitmap.compress ignores the quality value for lossless formats such as PNG, so
		// jpegQuality only affects lossy formats.
		return bitmap.compress(compressFormat, jpegQuality, stream);
	}
	
	@Override
	public final String getDiskKey() {
		// Example: width 120, height 80 and name "avatar" give "120x80_avatar"; being final,
		// subclasses cannot change the key.
		return width + "x" + height + "_" + uniqueName;
	}
}
