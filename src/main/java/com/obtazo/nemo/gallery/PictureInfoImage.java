/*
 * Describes one picture to be decoded from its source and scaled down to a target width and height
 * for the gallery's full-size preview. The picture and both dimensions together form the cache
 * key, so the same picture requested at another size counts as a different image. load does the
 * decoding and returns null when it fails.
 */
package com.obtazo.nemo.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.obtazo.nemo.android.provider.PictureInfo;
import com.obtazo.nemo.util.AbstractLoadableImage;
import com.obtazo.nemo.util.ImageUtils;
import com.obtazo.nemo.util.Optional;

public class PictureInfoImage extends AbstractLoadableImage {

    /**
     * Taken from the grid's measured size in GalleryActivity; the decoded bitmap is scaled down
     * toward these bounds.
     */
    private final int targetWidth;
    private final int targetHeight;
    private final PictureInfo pictureInfo;
    
    public PictureInfoImage(Context context, PictureInfo pictureInfo, int targetWidth, int targetHeight) {
        super();
        this.pictureInfo = pictureInfo;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
    }

    /**
     * Always reports false.
     */
    public boolean clearViewIfNotYetLoaded() {
        return false;
    }

    /**
     * Two images are equal only if the picture and both target dimensions match. A null picture
     * matches only another null picture.
     */
    public boolean keyEquals(Object obj) {
        if (this == obj) 
            return true;
        if (getClass() != obj.getClass()) 
            return false;
        PictureInfoImage other = (PictureInfoImage) obj;
        if (pictureInfo == null) {
            if (other.pictureInfo != null) 
                return false;
        } else if (!pictureInfo.equals(other.pictureInfo)) 
            return false;
        if (targetHeight != other.targetHeight) 
            return false;
        if (targetWidth != other.targetWidth) 
            return false;
        return true;
    }

    /**
     * Mixes the same three fields that keyEquals compares, so equal keys always give equal hash
     * codes.
     */
    public int keyHashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((pictureInfo == null) ? 0 : pictureInfo.hashCode());
        result = prime * result + targetHeight;
        result = prime * result + targetWidth;
        return result;
    }

    public void predictSize(float density, View view) {
    }

    /**
     * Optional.orNull turns a failed or empty decode into null.
     */
    public Bitmap load(Context context) {
        Optional<Bitmap> coverBitmap = ImageUtils.decodeAndScaleDownToBitmap(pictureInfo.toImageSrc(context), targetWidth, targetHeight);
        return coverBitmap.orNull();
    }
    
}
