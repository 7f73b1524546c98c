/*
 * Image source backed by a file path: open() returns a new FileInputStream that the caller must
 * close, and calcDegree() adds the file's EXIF rotation to the degree fixed at construction.
 */
package com.obtazo.nemo.util.imagesrc;

import com.obtazo.nemo.util.ImageUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageFileSrc implements ImageSrc {
	
	private final String filePath;
	private final int degree;
	
	public ImageFileSrc(String filePath, int initialDegree) {
		this.filePath = filePath;
		this.degree = initialDegree;
	}
	
	@Override
	public int calcDegree() {
		return degree + ImageUtils.calculateRotationDegreeByExif(filePath);
	}
	
	@Override
	public InputStream open() throws IOException {
		return new FileInputStream(filePath);
	}
}
