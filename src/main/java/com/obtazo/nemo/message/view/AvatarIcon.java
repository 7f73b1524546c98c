/*
 * Loadable image that wraps another LoadableImage and renders it as a rounded-corner avatar. The
 * default size is 52 by 52 dp. load decodes the wrapped image and rounds it at the pixel size
 * given by display density. predictSize reserves the same dp size in the target view.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.obtazo.nemo.util.AbstractLoadableImage;
import com.obtazo.nemo.util.ImageUtils;
import com.obtazo.nemo.util.LoadableImage;
import com.obtazo.nemo.util.Optional;

public class AvatarIcon extends AbstractLoadableImage {

	/**
	 * Corner radius in dp, multiplied by density in load. It is a mutable static, so assigning it
	 * changes every avatar loaded afterwards.
	 */
	public static float AVATAR_CORNER_RADIUS = 4f;
	public static final int AVATAR_HEIGHT_DP = 52;
	public static final int AVATAR_WIDTH_DP = 52;

	private final int width;
	private final int height;
	private final LoadableImage loadableImage;

	public AvatarIcon(LoadableImage loadableImage) {
		this.loadableImage = loadableImage;
		this.width = AVATAR_WIDTH_DP;
		this.height = AVATAR_HEIGHT_DP;
	}

	public AvatarIcon(LoadableImage loadableImage, int width, int height) {
		this.loadableImage = loadableImage;
		this.width = width;
		this.height = height;
	}

	/**
	 * The key covers the wrapped image and the size, so one source at two sizes has two keys.
	 */
	@Override
	public boolean keyEquals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AvatarIcon other = (AvatarIcon) obj;
		if (width != other.width || height != other.height)
			return false;
		if (loadableImage == null) {
			if (other.loadableImage != null)
				return false;
		} else if (!loadableImage.equals(other.loadableImage))
			return false;
		return true;
	}

	@Override
	public int keyHashCode() {
		final int prime = 31;
		int result = 1;
		// Null-safe on the wrapped image, as keyEquals is, and includes both dimensions.
		result = prime * result + ((loadableImage == null) ? 0 : loadableImage.hashCode());
		result = prime * result + width;
		result = prime * result + height;
		return result;
	}

	@Override
	public Bitmap load(Context context) {
	    float density = context.getResources().getDisplayMetrics().density;
		// If the wrapped image fails to load, the whole result is null and no rounding is
		// attempted.
		Bitmap originalBitmap = this.loadableImage.load(context);
		// Sizes are scaled to pixels here. For example, at density 3.0 the default avatar becomes
		// 156x156 px with a 12 px corner radius. orNull yields null if rounding produced nothing.
		return originalBitmap == null ? null : ImageUtils.createRoundedBitmap(context,
				Optional.fromNullable(originalBitmap), (int) (width * density), (int) (height * density),
				AVATAR_CORNER_RADIUS * density).orNull();
	}

    @Override
    public void predictSize(float density, View view) {
        // Uses the same dp dimensions as load, so the reserved space matches the final bitmap.
        view.setMinimumHeight((int) (height * density));
        view.setMinimumWidth((int) (width * density));
    }

}
