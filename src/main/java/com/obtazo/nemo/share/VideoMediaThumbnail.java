/*
 * Loads the MICRO_KIND thumbnail of a MediaStore video by row id for an image loader, which
 * identifies it by that id alone through keyEquals and keyHashCode.
 */
package com.obtazo.nemo.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;

import com.obtazo.nemo.util.AbstractLoadableImage;

public class VideoMediaThumbnail extends AbstractLoadableImage {

	private final long id;

    public VideoMediaThumbnail(long id) {
		this.id = id;
	}

	@Override
	public boolean keyEquals(Object object) {
		boolean result = true;
		if (this == object) {
		} else if (object == null) {
			result = false;
		} else if (getClass() != object.getClass()) {
			result = false;
		} else {
			VideoMediaThumbnail other = (VideoMediaThumbnail) object;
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
		// Folds the high and low halves of id together, so id 1L << 32 hashes like id 1: both give
		// 32.
		result = prime * result + (int) (id ^ (id >>> 32));
		return result;
	}

	@Override
	public Bitmap load(Context context) {
        // A null from getThumbnail is returned as is.
        return MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), id, MediaStore.Video.Thumbnails.MICRO_KIND, null);
	}

	@Override
	public void predictSize(float fontSize,  View imageView) {
	}
}
