/*
 * Decodes an image file named by a local key path, scaled down to a target size that is converted
 * from dp to pixels once, at construction. Identity is the path plus both pixel sizes.
 */
package com.obtazo.nemo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.storage.LocalKeyPath;

import java.io.File;

public class LocalKeyPathImage extends AbstractLoadableImage {

    private final LocalKeyPath localKeyPath;
    private final int targetWidth;
    private final int targetHeight;

    public LocalKeyPathImage(Context context, LocalKeyPath localKeyPath, int widthInDp, int heightInDp) {
        this.localKeyPath = localKeyPath;
        // The pixel sizes depend on the display of the context given here, and they are what
        // keyEquals compares.
        this.targetWidth = NemoUIs.toPixel(context, widthInDp);
        this.targetHeight = NemoUIs.toPixel(context, heightInDp);
    }

    @Override
    public boolean keyEquals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        LocalKeyPathImage other = (LocalKeyPathImage) obj;
        if (targetHeight != other.targetHeight)
            return false;
        if (targetWidth != other.targetWidth)
            return false;
        if (localKeyPath == null) {
            if (other.localKeyPath != null)
                return false;
        } else if (!localKeyPath.equals(other.localKeyPath))
            return false;
        return true;
    }

    @Override
    public int keyHashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + targetHeight;
        result = prime * result + targetWidth;
        result = prime * result + ((localKeyPath == null) ? 0 : localKeyPath.hashCode());
        return result;
    }

    @Override
    public Bitmap load(Context context) {
        File file = localKeyPath.toFile(NemoManagers.nemoFileService);
        // A missing file yields null instead of an exception.
        if (!Files.exists(file))
            return null;
        Optional<Bitmap> bitmap = ImageUtils.decodeAndScaleDownToBitmap(file.getAbsolutePath(), 0, targetWidth, targetHeight);
        // orNull gives null when decoding yields no bitmap.
        return bitmap.orNull();
    }

    @Override
    public void predictSize(float density, View view) {
        // Reserves the target pixel size so the view keeps its layout before the bitmap arrives.
        view.setMinimumHeight(targetHeight);
        view.setMinimumWidth(targetWidth);
    }
}
