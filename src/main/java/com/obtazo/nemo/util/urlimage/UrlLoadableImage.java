/*
 * Image loaded from a URL and cached on disk at the path UrlFileType derives from it. load()
 * decodes the cached file if it exists; otherwise it asks the shared HTTP client to download it,
 * tagged with keyHashCode(), marks itself loading and returns null, and a later load() finds the
 * file once it has been written. The size is either fixed in dp, or follows the file's own pixels
 * rescaled from srcImageDensity to the screen density.
 */
package com.obtazo.nemo.util.urlimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.util.AbstractLoadableImage;
import com.obtazo.nemo.util.Dimension;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.ImageUtils;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.Optional;

import java.io.File;

public class UrlLoadableImage extends AbstractLoadableImage {

	/**
	 * Passes originalSizeDensity as srcImageDensity, so load() sizes the bitmap from the file's
	 * own pixels; the dp size only feeds predictSize and the key.
	 */
	public static UrlLoadableImage createFitImagePixel(String imageUrl, UrlFileType fileType, int initialWidthInDp, int initialHeightInDp, float originalSizeDensity) {
		return new UrlLoadableImage(imageUrl, fileType, initialWidthInDp, initialHeightInDp, originalSizeDensity, true);
	}
	
	public static UrlLoadableImage createFixedSize(String imageUrl, UrlFileType fileType, int widthInDp, int heightInDp) {
		return createFixedSize(imageUrl, fileType, widthInDp, heightInDp, true);
	}
	
	/**
	 * A srcImageDensity of -1 makes load() decode down to the given dp size converted to pixels.
	 */
	public static UrlLoadableImage createFixedSize(String imageUrl, UrlFileType fileType, int widthInDp, int heightInDp, boolean showLoadingAnimation) {
		return new UrlLoadableImage(imageUrl, fileType, widthInDp, heightInDp, -1f, showLoadingAnimation);
	}
	
	/**
	 * Set by load(): true after a download has been started, false once the cached file is found.
	 */
	private boolean loading = false;
	private final String url;
	private final UrlFileType type;
	private final int width;
	private final int height;
	private final float srcImageDensity;
	private final boolean showLoadingAnimation;
	
	protected UrlLoadableImage(String url, UrlFileType type, int width, int height, float srcImageDensity, boolean showLoadingAnimation) {
		this.url = url;
		this.type = type;
		this.width = width;
		this.height = height;
		this.srcImageDensity = srcImageDensity;
		this.showLoadingAnimation = showLoadingAnimation;
	}
	
	@Override
	public boolean isLoading() {
		return loading;
	}

	/**
	 * The key compares url, type, width and height only; density and showLoadingAnimation do not
	 * affect it.
	 */
	@Override
	public boolean keyEquals(Object obj) {
		if (this == obj)
			return true;
		if (getClass() != obj.getClass())
			return false;
		UrlLoadableImage other = (UrlLoadableImage) obj;
		if (height != other.height)
			return false;
		if (type != other.type)
			return false;
		if (url == null) {
			if (other.url != null)
				return false;
		} else if (!url.equals(other.url))
			return false;
		if (width != other.width)
			return false;
		return true;
	}

	@Override
	public int keyHashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + height;
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		result = prime * result + width;
		return result;
	}

	@Override
	public Bitmap load(Context context) {
		Bitmap result;
		File f = type.getFile(url);
		if(Files.exists(f)) {
			loading = false;
			if(srcImageDensity > 0) {
				Dimension d = ImageUtils.decodeDimension(f.getAbsolutePath());
				float density = NemoUIs.getDensity(context);
				// Example: a 300x150 file with srcImageDensity 2 on a density-3 screen gives
				// 450x225.
				int w = Math.round(d.width / srcImageDensity * density);
				int h = Math.round(d.height / srcImageDensity * density);
				result = ImageUtils.decodeAndScaleUpOrDownToBitmap(f.getAbsolutePath(), w, h).orNull();	
			} else {
				Optional<Bitmap> b = ImageUtils.decodeAndScaleDownToBitmap(f.getAbsolutePath(), 0, NemoUIs.toPixel(context, width), NemoUIs.toPixel(context, height));
				result = b.orNull();
			}
		}else{
			NemoManagers.asyncHttpClient.startDownload(url, type, keyHashCode());
			loading = true;
			result = null;
		}
		return result;

	}

	@Override
	public void predictSize(float density, View view) {
		view.setMinimumWidth((int)(width * density));
		view.setMinimumHeight((int)(height * density));
	}


	@Override
	public boolean showLoadingAnimation() {
		return showLoadingAnimation;
	}

}
