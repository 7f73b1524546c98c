/*
 * A placeholder loadable image with a fixed 640:480 aspect ratio that reserves space for a given
 * pixel width. load() returns a 1x1 bitmap, and predictSize() sets the view's minimum size. The
 * key is the pixel size, so placeholders of equal size compare equal.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.obtazo.nemo.util.AbstractLoadableImage;

public class TransparentPaintDrawable extends AbstractLoadableImage {
	
	private final int targetWidthInPx;
	private final int targetHeightInPx;
	
	public TransparentPaintDrawable( int targetWidthInPx) {
		this.targetWidthInPx = targetWidthInPx;
		// Integer arithmetic truncates. For example, a width of 1080 gives 810, and 101 gives
		// 48480 / 640 = 75.
		this.targetHeightInPx = targetWidthInPx * 480 / 640;
	}
	@Override
	public boolean keyEquals(Object obj) {
		if (this == obj)
			return true;
		if (getClass() != obj.getClass())
			return false;
		TransparentPaintDrawable other = (TransparentPaintDrawable) obj;
		if (targetHeightInPx != other.targetHeightInPx)
			return false;
		if (targetWidthInPx != other.targetWidthInPx)
			return false;
		return true;
	}
	@Override
	public int keyHashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same fields as keyEquals, so equal keys share a hash.
		result = prime * result + targetHeightInPx;
		result = prime * result + targetWidthInPx;
		return result;
	}
	@Override
	public Bitmap load(Context context) {
		return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	}

	@Override
	public void predictSize(float density, View view) {
		// The minimum size is set in pixels as stored; the density argument is not used.
		view.setMinimumHeight(targetHeightInPx);
		view.setMinimumWidth(targetWidthInPx);
	}

}
