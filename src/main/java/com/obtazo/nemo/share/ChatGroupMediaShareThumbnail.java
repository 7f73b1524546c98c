/*
 * Supplies a square thumbnail bitmap for a shared chat-group media item. The bitmap is
 * center-cropped from the local thumbnail file to sideInPx, and a scaled default resource is used
 * when there is no file or no bitmap. The cache key compares only the thumbnail path, so instances
 * that differ only in default image or size count as the same key.
 */
package com.obtazo.nemo.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.storage.LocalKeyPath;
import com.obtazo.nemo.util.AbstractLoadableImage;
import com.obtazo.nemo.util.ImageUtils;
import com.obtazo.nemo.util.NemoUIs;

import java.io.File;

public class ChatGroupMediaShareThumbnail extends AbstractLoadableImage {

	private final LocalKeyPath thumbnailLocalKeyPath;
	private final int defaultImageResId;
	private final int sideInPx;
	
	public ChatGroupMediaShareThumbnail(Context context, LocalKeyPath thumbnailLocalKeyPath, int defaultImageResId, int sideInDp) {
		this.thumbnailLocalKeyPath = thumbnailLocalKeyPath;
		this.defaultImageResId = defaultImageResId;
		// The dp side is converted to pixels once, and load and predictSize both use it.
		this.sideInPx = NemoUIs.toPixel(context, sideInDp);
	}

	@Override
	public boolean keyEquals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ChatGroupMediaShareThumbnail other = (ChatGroupMediaShareThumbnail) obj;
		// A null path is allowed and equals only another null path.
		if (thumbnailLocalKeyPath == null) {
			if (other.thumbnailLocalKeyPath != null)
				return false;
		} else if (!thumbnailLocalKeyPath.equals(other.thumbnailLocalKeyPath))
			return false;
		return true;
	}

	@Override
	public int keyHashCode() {
		final int prime = 31;
		int result = 11;
		result = prime * result + ((thumbnailLocalKeyPath == null) ? 0 : thumbnailLocalKeyPath.hashCode());
		return result;
	}

	@Override
	public Bitmap load(Context context) {
		File thumbnailFile = thumbnailLocalKeyPath.toFile(NemoManagers.nemoFileService);
		Bitmap bitmap = null;
		// The default drawable is used when the path gives no file or the crop yields no bitmap,
		// scaled to the same square.
		if (thumbnailFile != null) {
			bitmap = ImageUtils.centerCrop(thumbnailFile, sideInPx);
		}
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(context.getResources(), defaultImageResId);
			bitmap = Bitmap.createScaledBitmap(bitmap, sideInPx, sideInPx, true);
		}
		return bitmap;
	}

	@Override
	public void predictSize(float density, View view) {
		// Reserves the square size before the bitmap loads, so the view does not resize when it
		// arrives.
		view.setMinimumWidth(sideInPx);
		view.setMinimumHeight(sideInPx);
	}

}
