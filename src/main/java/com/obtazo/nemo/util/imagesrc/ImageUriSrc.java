/*
 * Image source backed by a content Uri: open() reads through the stored context's ContentResolver
 * on each call, and calcDegree() adds the Uri's EXIF rotation to the initial degree given at
 * construction.
 */
package com.obtazo.nemo.util.imagesrc;

import android.content.Context;
import android.net.Uri;

import com.obtazo.nemo.util.ImageUtils;

import java.io.IOException;
import java.io.InputStream;

public class ImageUriSrc implements ImageSrc {
	
	private final Uri uri;
	private final Context context;
	private final int degree;
	
	public ImageUriSrc(Context context, Uri uri, int initialDegree) {
		this.uri = uri;
		this.context = context;
		this.degree = initialDegree;
	}
	
	@Override
	public int calcDegree() {
		return degree + ImageUtils.calculateRotationDegreeByExif(uri);
	}
	
	@Override
	public InputStream open() throws IOException {
		return context.getContentResolver().openInputStream(uri);
	}
	
}
