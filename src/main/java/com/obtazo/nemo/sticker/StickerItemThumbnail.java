/*
 * Loadable image for one sticker item's thumbnail, sized in pixels given by the caller. load
 * decodes the stored file scaled to that size. If the file is missing, load asks the sticker
 * manager to download it and reports itself as loading. keyEquals and keyHashCode combine the item
 * with both sizes, so two requests differ whenever the item, width or height differ.
 */
package com.obtazo.nemo.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.model.sticker.StickerItemDto;
import com.obtazo.nemo.util.AbstractLoadableImage;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.ImageUtils;

import java.io.File;

public class StickerItemThumbnail extends AbstractLoadableImage {

	/**
	 * These dp defaults are not used inside this class; the constructor expects pixels, so callers
	 * convert first.
	 */
	public static final int DEFAULT_WIDTH_IN_DP = 52;
	public static final int DEFAULT_HEIGHT_IN_DP = 52;
	
	private final int widthInPx;
	private final int heightInPx;
	private final StickerItemDto stickerItemDto;
	
	private boolean loading = false;
	
	public StickerItemThumbnail(StickerItemDto stickerItemDto, int widthInPx, int heightInPx) {
		this.stickerItemDto = stickerItemDto;
		this.heightInPx = heightInPx;
		this.widthInPx = widthInPx;
	}


	@Override
	public boolean isLoading() {
		return loading;
	}
	
	@Override
	public boolean keyEquals(Object obj) {
		if (this == obj)
			return true;
		if (getClass() != obj.getClass())
			return false;
		final StickerItemThumbnail sid = (StickerItemThumbnail) obj;
		if (widthInPx != sid.widthInPx)
			return false;
		if (heightInPx != sid.heightInPx)
			return false;
		if (stickerItemDto == null) {
			if (sid.stickerItemDto != null)
				return false;
		} else if (!stickerItemDto.equals(sid.stickerItemDto))
			return false;
		return true;
	}

	@Override
	public int keyHashCode() {
		final int prime = 31;
		int result = 1;
		// Both sizes feed the hash, matching keyEquals: the same item at 52x52 and 104x104 pixels
		// gives two different keys.
		result = prime * result + widthInPx;
		result = prime * result + heightInPx;
		result = prime * result + ((stickerItemDto == null) ? 0 : stickerItemDto.hashCode());
		return result;
	}

	@Override
	public void predictSize(float density, View imageView) {
		// The sizes are applied as pixels directly and density is ignored.
		imageView.setMinimumWidth(widthInPx);
		imageView.setMinimumHeight(heightInPx);
	}

	@Override
	public boolean showLoadingAnimation() {
		return true;
	}

	@Override
	public Bitmap load(Context context) {
		File thumbnailFile = NemoManagers.nemoFileService.getExternalKeyPathFile(stickerItemDto.getThumbnailPath());
		if (Files.exists(thumbnailFile) ) {
			// orNull yields null when decoding fails, yet loading is still cleared, so a failed
			// decode is not reported as loading.
			Bitmap rv = ImageUtils.decodeAndScaleDownToBitmap(thumbnailFile.getAbsolutePath(), 0, widthInPx, heightInPx).orNull();
			loading = false;
			return rv;
		} else {
			// With no file yet, load requests the download and returns null with loading set to
			// true.
			NemoManagers.stickerManager.downloadStickerItemThumbnail(stickerItemDto, stickerItemDto.getCode());
			loading = true;
			return null;
		}
	}
	
	
}
