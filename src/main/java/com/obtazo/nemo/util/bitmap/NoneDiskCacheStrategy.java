/*
 * Singleton meaning no disk caching; both methods throw UnsupportedOperationException, so callers
 * must compare against NONE before calling either.
 */
package com.obtazo.nemo.util.bitmap;

import android.graphics.Bitmap;

import java.io.OutputStream;

enum NoneDiskCacheStrategy implements DiskCacheStrategy {
	INSTANCE;

	@Override
	public boolean compress(Bitmap bitmap, OutputStream stream) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getDiskKey() {
		throw new UnsupportedOperationException();
	}
	
}
