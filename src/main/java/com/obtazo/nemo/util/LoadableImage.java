/*
 * Contract that ImageLoader uses for each image: a size hint before loading, a blocking load on
 * the loader thread, flags that decide placeholders, and the disk-cache key.
 */
package com.obtazo.nemo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.obtazo.nemo.util.bitmap.DiskCacheStrategy;

public interface LoadableImage {

	boolean isLoading();

	void predictSize(float scaledDensity, View view);

	Bitmap load(Context context);

	boolean showLoadingAnimation();

	DiskCacheStrategy getDiskCacheStrategy();

	boolean clearViewIfNotYetLoaded();
}
