/*
 * Loadable image for a picture shown at almost full screen width. The target width is the screen
 * width minus padding on both sides. load center-crops the file to that width. The disk cache
 * stores a JPEG of the file bounded by a targetWidth square.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;

import com.obtazo.nemo.util.AbstractLoadableImage;
import com.obtazo.nemo.util.ImageUtils;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.bitmap.DiskCacheStrategy;
import com.obtazo.nemo.util.bitmap.SimpleDiskCacheStrategy;

import java.io.File;

public class BigPictureImage extends AbstractLoadableImage {

    private static final int PADDING_IN_BIG_PICTURE_VIEW = 5;

    public static int getTargetWidth(Context context) {
        // Padding on both sides. For example, if toPixel gives 15 px for 5, a 1080 px wide screen
        // yields 1080 - 30 = 1050.
        int padding = NemoUIs.toPixel(context, PADDING_IN_BIG_PICTURE_VIEW) * 2;
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int targetWidth = displayMetrics.widthPixels - padding;
        return targetWidth;
    }

    private final File file;
    private final int targetWidth;

    public BigPictureImage(Context context, File file) {
        this.file = file;
        // Computed once at construction, so the key reflects the screen width at that moment.
        this.targetWidth = getTargetWidth(context);
    }

    @Override
    public DiskCacheStrategy getDiskCacheStrategy() {
        // Cached by the file's absolute path, bounded by targetWidth in both directions.
        return SimpleDiskCacheStrategy.createJpeg(file.getAbsolutePath(), targetWidth, targetWidth);
    }

    @Override
    public boolean keyEquals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BigPictureImage other = (BigPictureImage) obj;
        if (file == null) {
            if (other.file != null)
                return false;
        } else if (!file.equals(other.file))
            return false;
        // The width is part of the key, so the same file at two screen widths caches separately.
        if (targetWidth != other.targetWidth)
            return false;
        return true;
    }

    @Override
    public int keyHashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((file == null) ? 0 : file.hashCode());
        result = prime * result + targetWidth;
        return result;
    }

    @Override
    public Bitmap load(Context context) {
        return ImageUtils.centerCrop(this.file, this.targetWidth);
    }

    @Override
    public void predictSize(float density, View view) {
        // targetWidth is already in pixels, so density is not applied. A square of that size is
        // reserved.
        view.setMinimumHeight(targetWidth);
        view.setMinimumWidth(targetWidth);
    }

}
