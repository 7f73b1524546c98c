/*
 * Loads the picture of a PaintMessage as a Bitmap for an image loader. It reads a small cached
 * thumbnail when one exists; otherwise it decodes the full media file and writes that thumbnail
 * for next time. The constructor resolves both files through NemoManagers.nemoFileService, load
 * picks the source, and savePaintThumbnail fills the cache. keyEquals and keyHashCode identify the
 * image by that pair of files. Any non-null bitmap returned is scaled to the target width and a
 * 640:480 height, so a fallback resource image gets the same size.
 */
package com.obtazo.nemo.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.message.model.PaintMessage;
import com.obtazo.nemo.util.AbstractLoadableImage;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.ImageUtils;
import com.obtazo.nemo.util.NemoUIs;

import java.io.File;
import java.io.IOException;

/**
 * 放手筆訊息的縮圖。
 * 有 cache 檔的話直接從 cache 讀，沒有的話從原檔讀並存一份 cache。
 */
public class PaintMediaShareCache extends AbstractLoadableImage {

	/**
	 * Width of the stored cache thumbnail in dp, converted to pixels in savePaintThumbnail; it is
	 * independent of the display width given to the constructor.
	 */
	private static final int THUMBNAIL_WIDTH_IN_DP=100;
	private final File mediaFile;
	private final File cacheFile;
	private final int targetWidthPx;
	private final int targetHeightPx;

	private final PaintMessage paintMessage;
	private final int defaultImageResId;

	public int getDefaultImageResId() {
		return defaultImageResId;
	}

	/**
	 * @param defaultImageResId 讀不到圖片時要顯示的圖片，0 表示不顯示。
	 */
	public PaintMediaShareCache(PaintMessage paintMessage, int targetWidth, int defaultImageResId) {
		// targetWidth is used as a pixel width by createScaledBitmap, and the height below is
		// derived from it with truncating integer division: 200 gives 150, and 101 gives 75.
		this.targetWidthPx = targetWidth;
		this.paintMessage = paintMessage;
		this.mediaFile = paintMessage.getLocalKeyPath().toFile(NemoManagers.nemoFileService);
		this.cacheFile = paintMessage.getThumbCacheLocalKeyPath().toFile(NemoManagers.nemoFileService);
		this.defaultImageResId = defaultImageResId;
		// 高度依 640*480 的比例算出來。
		this.targetHeightPx = targetWidth * 480 / 640;
	}

	@Override
	public boolean keyEquals(Object object) {
		// Two instances are the same key only when they are of the same class and both their media
		// file and cache file are equal, with null matching only null; a media file mismatch
		// returns early.
		boolean result = true;
		if (this != object) {
			if (object == null) {
				result = false;
			} else if (getClass() != object.getClass()) {
				result = false;
			} else {
				PaintMediaShareCache other = (PaintMediaShareCache) object;
				if (mediaFile == null) {
					if (other.mediaFile != null) {
						return false;
					}
				} else if (!mediaFile.equals(other.mediaFile)) {
					return false;
				}
				if (cacheFile == null) {
					if (other.cacheFile != null) {
						result = false;
					}
				} else if (!cacheFile.equals(other.cacheFile)) {
					result = false;
				}

			}
		}
		return result;
	}

	@Override
	public int keyHashCode() {
		final int prime = 31;
		// Combines the two file hashes that keyEquals compares, so equal keys get equal hashes; a
		// null file counts as 0, giving 31 * (31 * 11) = 10571 when both are null.
		int result = 11;

		result = prime * result + ((mediaFile == null) ? 0 : mediaFile.hashCode());
		result = prime * result + ((cacheFile == null) ? 0 : cacheFile.hashCode());

		return result;
	}

	@Override
	public Bitmap load(Context context) {
		// A cache file that is absent or has zero length is treated as missing, so an empty file
		// leads to a full decode from mediaFile.
		Bitmap returnedBitmap = null;
		// 有 cache file 的話直接讀。
		// 沒有的話從原檔讀，並存一份到 cache file。
		if (!Files.exists(cacheFile) || cacheFile.length() == 0) {
			if (mediaFile != null) {
				// decodeFile gives null when the file cannot be decoded, and only a decoded bitmap
				// is passed on to build the cache.
				returnedBitmap = BitmapFactory.decodeFile(mediaFile.getAbsolutePath());
				if (returnedBitmap != null) {
					savePaintThumbnail(context, returnedBitmap);
				}
			}
		} else {
			returnedBitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
		}

		// When nothing decoded, the default resource is used; a resource id of 0 means no image,
		// so null is returned before any scaling.
		if (returnedBitmap == null) {
			if (getDefaultImageResId() == 0) {
				return null;
			}
			returnedBitmap = BitmapFactory.decodeResource(context.getResources(), getDefaultImageResId());
		}
		// The cached thumbnail, the full-size decode and the default image are all scaled to the
		// same display size here.
		return Bitmap.createScaledBitmap(returnedBitmap, targetWidthPx, targetHeightPx, true);
	}

	@Override
	public void predictSize(float fontSize,  View imageView) {
		// Sets the view's minimum size to the same width and height that load scales to; fontSize
		// is not used.
		imageView.setMinimumWidth(targetWidthPx);
		imageView.setMinimumHeight(targetHeightPx);
	}

	/*
	 * 縮成寬 THUMBNAIL_WIDTH_IN_DP、640*480 比例的縮圖，存到 cache file。
	 */
	private void savePaintThumbnail(Context context, Bitmap fullResolutionBitmap) {
		try {
			// h keeps the 640:480 ratio, so a w of 200 px gives an h of 150.
			final int w = NemoUIs.toPixel(context, THUMBNAIL_WIDTH_IN_DP);
			final int h = w * 480 / 640;
			Bitmap shareableBitmap = Bitmap.createScaledBitmap(fullResolutionBitmap, w, h, true);

			// Any file at the path from getDeprecatedThumbCacheLocalKeyPath is deleted before the
			// cache file is written.
			File deprecatedPaintCacheFile = paintMessage.getDeprecatedThumbCacheLocalKeyPath().toFile(
					NemoManagers.nemoFileService);
			if (Files.exists(deprecatedPaintCacheFile)) {
				deprecatedPaintCacheFile.delete();
			}
			// An IOException from creating or compressing the file is swallowed below, so load
			// still returns the bitmap decoded from the media file, and a missing or empty cache
			// file sends the next load back to the media file.
			File outputFile = NemoManagers.nemoFileService.createFile(cacheFile);
			ImageUtils.compressBitmapTo(paintMessage.getCacheFileCompressFormat(), shareableBitmap, outputFile);

		} catch (IOException e) {
			// ignoring, do nothing
		}
	}
}
