/*
 * Represents one picture's MediaStore thumbnail as a loadable image. The picture and the thumbnail
 * kind together form the cache key through keyEquals and keyHashCode. load fetches the stored
 * thumbnail by the picture's numeric id. It then passes the picture's rotation and a bound of
 * NemoUIs.toPixel(context, 100) on each side to ImageUtils for scaling.
 */
package com.obtazo.nemo.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.obtazo.nemo.android.provider.PictureInfo;
import com.obtazo.nemo.util.AbstractLoadableImage;
import com.obtazo.nemo.util.ImageUtils;
import com.obtazo.nemo.util.NemoUIs;

public class PictureInfoThumbnail extends AbstractLoadableImage {
    private final PictureInfo pictureInfo;
    private final int type;

    public PictureInfoThumbnail(PictureInfo pictureInfo) {
        // The default kind is MINI_KIND, the mid-sized thumbnail MediaStore keeps for each image.
        this(pictureInfo, MediaStore.Images.Thumbnails.MINI_KIND);
    }

    public PictureInfoThumbnail(PictureInfo pictureInfo, int type) {
        this.pictureInfo = pictureInfo;
        this.type = type;
    }

    @Override
    public boolean keyEquals(Object obj) {
        if (this == obj)
            return true;
        if (getClass() != obj.getClass())
            return false;
        PictureInfoThumbnail other = (PictureInfoThumbnail) obj;
        // Two keys whose pictures are both null match on this field. The kind must also match, so
        // different thumbnail kinds of one picture are separate cache entries.
        if (pictureInfo == null) {
            if (other.pictureInfo != null)
                return false;
        } else if (!pictureInfo.equals(other.pictureInfo))
            return false;
        if (type != other.type)
            return false;
        return true;
    }

    @Override
    public int keyHashCode() {
        final int prime = 31;
        int result = 1;
        // Combines the same two fields that keyEquals compares, so keys that compare equal also
        // hash equally.
        result = prime * result + ((pictureInfo == null) ? 0 : pictureInfo.hashCode());
        result = prime * result + type;
        return result;
    }

    @Override
    public Bitmap load(Context context) {
        Bitmap bitmap = null;
        try {
            // The id string is parsed as a long. A non-numeric id throws NumberFormatException,
            // which the RuntimeException handler below catches.
            bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(),
                    Long.parseLong(pictureInfo.getId()), type, null);
            int maxSize = NemoUIs.toPixel(context, 100);
            bitmap = ImageUtils.scaleBitmapWithRoughSize(bitmap, pictureInfo.getRotateDegree(), maxSize, maxSize);
        } catch (RuntimeException oops) {
            // Any runtime failure is logged and reported as a null bitmap, so the caller gets no
            // image instead of an exception.
            Log.w("PictureInfoThumbnail", "Failed to load thumbnail for picture " + pictureInfo.getId(), oops);
            bitmap = null;
        }
        return bitmap;
    }

    @Override
    public void predictSize(float screenDensity, View view) {
    }

}
