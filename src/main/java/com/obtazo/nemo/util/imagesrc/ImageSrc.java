/*
 * Contract for an image that can be opened as a stream and reports its rotation in degrees.
 */
package com.obtazo.nemo.util.imagesrc;

import java.io.IOException;
import java.io.InputStream;

public interface ImageSrc {
	public int calcDegree();
	public InputStream open() throws IOException;
}
