/*
 * Loads the picture that a like message refers to. It finds the liked message through the chatting
 * manager and center-crops that message's local asset file to the given width. Identity is the
 * message plus the width, so the same like at the same size shares one cache entry.
 */
package com.obtazo.nemo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.message.model.LikePictureMessage;
import com.obtazo.nemo.message.model.PictureMessage;
import com.obtazo.nemo.storage.LocalKeyPath;

import java.io.File;

public class LikePictureLoadableImage extends AbstractLoadableImage {
	private final LikePictureMessage message;
	protected final int widthInDp;
	/**
	 * Set after the first successful lookup; later loads reuse it without looking up the message
	 * again.
	 */
	private CenterCropLoadableImage image;

	public LikePictureLoadableImage(LikePictureMessage message, int widthInDp) {
		this.message = message;
		this.widthInDp = widthInDp;
	}

	@Override
	public boolean keyEquals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LikePictureLoadableImage other = (LikePictureLoadableImage) obj;
		if (message == null) {
			if (other.message != null)
				return false;
		} else if (!message.equals(other.message))
			return false;
		if (widthInDp != other.widthInDp)
			return false;
		return true;
	}

	@Override
	public int keyHashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((message == null) ? 0 : message.hashCode());
		result = prime * result + widthInDp;
		return result;
	}

	@Override
	public Bitmap load(Context context) {
		if (image != null)
			return image.load(context);
		
		// The cast assumes the liked message is a PictureMessage. Each missing step returns null
		// without setting image, so the next load retries the lookup.
		PictureMessage picMessage = (PictureMessage) NemoManagers.chattingManager.findMessage(message.getLikedMessageId());
		if (picMessage == null) return null;
        LocalKeyPath assetLocalKeyPath = picMessage.getAssetLocalKeyPath();
        if (assetLocalKeyPath == null) return null;
        File file = assetLocalKeyPath.toFile(NemoManagers.nemoFileService);
        if (!Files.exists(file)) return null;
		image = new CenterCropLoadableImage(file, widthInDp);
        return image.load(context);
	}

	@Override
	public void predictSize(float density, View view) {
		// Reserves a square, for example 100 dp at density 2.0 gives 200 px on each side.
		int px = (int) (widthInDp * density);
		view.setMinimumWidth(px);
		view.setMinimumHeight(px);
	}
}
