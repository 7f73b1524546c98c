/*
 * Describes an image loaded from an Android drawable resource at a fixed size in dp. keyEquals and
 * keyHashCode identify it by resource id, width and height, so instances with the same three
 * values count as one key. load decodes and scales the resource to pixels, and predictSize sets
 * the same size on a view as its minimum.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.obtazo.nemo.util.AbstractLoadableImage;
import com.obtazo.nemo.util.NemoUIs;

public class ResourceDrawable extends AbstractLoadableImage {

	private final int resId;
	private int widthInDp;
	private int heightInDp;

	public ResourceDrawable(int resId, int widthInDp, int heightInDp){
		this.resId = resId;
		this.widthInDp = widthInDp;
		this.heightInDp = heightInDp;
	}

	/**
	 * Equality needs the exact same class, so a subclass instance never matches.
	 */
	@Override
	public boolean keyEquals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		ResourceDrawable other = (ResourceDrawable) obj;
		if (heightInDp != other.heightInDp) {
			return false;
		}
		if (widthInDp != other.widthInDp) {
			return false;
		}
		if (resId != other.resId) {
			return false;
		}
		return true;
	}

	@Override
	public int keyHashCode() {
		// Standard 31-multiplier combination; for example, resId 5, width 10 and height 20 give
		// ((31+5)*31+10)*31+20 = 34926.
		final int prime = 31;
		int result = 1;
		result = prime * result + resId;
		result = prime * result + widthInDp;
		result = prime * result + heightInDp;
		return result;
	}
	
	@Override
	public Bitmap load(Context context) {
		int width = NemoUIs.toPixel(context, widthInDp);
		int height = NemoUIs.toPixel(context, heightInDp);

		// true enables filtering while scaling, which smooths the result compared with
		// nearest-neighbour sampling.
		return Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), resId), width, height,
				true);
	}

	@Override
	public void predictSize(float density, View view){
		// The cast truncates; for example, 150 dp at density 1.5 gives 225 px, and 101 dp gives
		// 151 (151.5 truncated).
		view.setMinimumHeight((int) (heightInDp * density));
		view.setMinimumWidth((int) (widthInDp * density));

	}
}
