package com.obtazo.nemo.util.bitmap;

import android.graphics.Bitmap;

import java.io.OutputStream;

public interface DiskCacheStrategy {
	
	/**
	 * Shared no-op strategy. Both getDiskKey and compress throw UnsupportedOperationException on
	 * it, so compare against NONE before calling either.
	 */
	public DiskCacheStrategy NONE = NoneDiskCacheStrategy.INSTANCE;
	
	public String getDiskKey();
	
	/**
	 * Compress the specified bitmap into the specified stream.
	 * 
	 * @param bitmap
	 *            The bitmap to compress
	 * @param stream
	 *            The stream to write the compressed data.
	 * @return true if the compression is successful, false otherwise
	 * @throws UnsupportedOperationException if this strategy is {@link #NONE}
	 */
	public boolean compress(Bitmap bitmap, OutputStream stream);
	
}
