package com.obtazo.nemo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

/**
 * A key-only image: compares by hash code and never loads anything.
 */
public class LoadableImageKey extends AbstractLoadableImage {

	private final int key;

	public LoadableImageKey(int key) {
		this.key = key;
	}

	@Override
	public boolean keyEquals(Object obj) {
		// Matches any object whose hashCode equals key, so distinct objects with the same hash
		// compare equal. obj must be non-null.
		return key == obj.hashCode();
	}

	@Override
	public int keyHashCode() {
		return key;
	}

	@Override
	public void predictSize(float density, View view) {
		// do nothing
	}

	@Override
	public Bitmap load(Context context) {
		// do nothing
		return null;
	}

}
