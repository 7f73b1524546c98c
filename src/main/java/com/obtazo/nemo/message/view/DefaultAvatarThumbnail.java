/*
 * An image resource drawn as a rounded avatar thumbnail at a size given in dp, in a form the image
 * loader can load. The key is the resource id, width and height together, so one resource at two
 * sizes gives two different keys. load converts the size to pixels, decodes the resource and
 * rounds it. predictSize reserves the space from the given density before loading finishes.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.obtazo.nemo.util.AbstractLoadableImage;
import com.obtazo.nemo.util.ImageUtils;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.Optional;

public class DefaultAvatarThumbnail extends AbstractLoadableImage {

	private final int resId;
	private int widthInDp;
	private int heightInDp;

	public DefaultAvatarThumbnail(final int resId, final int width, final int height) {
		super();
		this.resId = resId;
		this.widthInDp = width;
		this.heightInDp = height;
	}

	@Override
	public boolean keyEquals(final Object o) {
		boolean result = true;
		if (this == o) {
			result = true;
		} else if (o == null) {
			result = false;
		} else if (getClass() != o.getClass()) {
			result = false;
		} else {
			DefaultAvatarThumbnail other = (DefaultAvatarThumbnail) o;
			// All three fields must match. The checks return false at the first difference,
			// otherwise result keeps its initial true.
			if (heightInDp != other.heightInDp) {
				result = false;
			} else if (widthInDp != other.widthInDp) {
				result = false;
			} else if (resId != other.resId) {
				result = false;
			}
		}
		return result;
	}

	@Override
	public int keyHashCode() {
		// Same fields as keyEquals, combined with multiplier 31. For resId 1 with width 40 and
		// height 40: 31+1=32, 32*31+40=1032, 1032*31+40=32032.
		int prime = 31;
		int result = 1;
		result = prime * result + resId;
		result = prime * result + widthInDp;
		result = prime * result + heightInDp;
		return result;
	}

	@Override
	public Bitmap load(final Context context) {
		int widthInPixel = NemoUIs.toPixel(context, widthInDp);
		int heightInPixel = NemoUIs.toPixel(context, heightInDp);
		// A resource that fails to decode gives null, which is wrapped in an Optional for
		// createRoundedBitmap. orNull turns an absent result back into null for the caller.
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        Optional<Bitmap> optional = ImageUtils.createRoundedBitmap(context, Optional.fromNullable(bitmap), widthInPixel, heightInPixel, 10);
        return optional.orNull();
	}

	@Override
	public void predictSize(final float density, final View view) {
		// The dp size is multiplied by density and truncated; for example, 40 dp at density 1.5
		// reserves 60 px.
		view.setMinimumHeight((int) (heightInDp * density));
		view.setMinimumWidth((int) (widthInDp * density));
	}

}
