/*
 * Loads a MediaStore image thumbnail by row id, MICRO_KIND unless another kind is given, for an
 * image loader that keys images by keyEquals and keyHashCode.
 */
package com.obtazo.nemo.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;

import com.obtazo.nemo.util.AbstractLoadableImage;

public class PictureMediaThumbnail extends AbstractLoadableImage {

	private final long id;
	private final int type;

    public PictureMediaThumbnail(long id) {
        this(id, MediaStore.Images.Thumbnails.MICRO_KIND);
    }

    public PictureMediaThumbnail(long id, int type) {
		this.id = id;
        this.type = type;
	}

	@Override
	public boolean keyEquals(Object object) {
		// Equality depends only on class and id, so the same id with a different thumbnail kind
		// counts as the same key.
		boolean result = true;
		if (this == object) {
		} else if (object == null) {
			result = false;
		} else if (getClass() != object.getClass()) {
			result = false;
		} else {
			PictureMediaThumbnail other = (PictureMediaThumbnail) object;
			if (id != other.id) {
				result = false;
			}
		}
		return result;
	}

	@Override
	public int keyHashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the high and low 32 bits of id together; for an id of 5 the result is 31 + 5 = 36.
		result = prime * result + (int) (id ^ (id >>> 32));
		return result;
	}

	@Override
	public Bitmap load(Context context) {
        // A RuntimeException from getThumbnail yields null instead of reaching the caller.
        try {
        	return MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id, type, null);
        } catch (RuntimeException e) {
        	return null;
        }
	}

	@Override
	public void predictSize(float fontSize,  View imageView) {
	}
}
