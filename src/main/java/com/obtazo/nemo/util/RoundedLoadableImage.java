/*
 * Wraps another LoadableImage and produces a rounded-corner copy of its bitmap at a size given in
 * dp. Loading state and the loading-animation choice come from the wrapped image, and the cache
 * key combines the wrapped image, both sizes and the corner radius.
 */
package com.obtazo.nemo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

public class RoundedLoadableImage extends AbstractLoadableImage {
    private final LoadableImage image;
    private final int width;
    private final int height;
    private final int cornerRadius;

    public RoundedLoadableImage(LoadableImage image, int width, int height, int cornerRadius) {
        this.image = image;
        this.width = width;
        this.height = height;
        this.cornerRadius = cornerRadius;
    }

    @Override
    public boolean isLoading() {
        return image.isLoading();
    }

    @Override
    public boolean keyEquals(Object obj) {
        if (this == obj)
            return true;
        // Comparing exact classes keeps it from matching other image types with the same fields;
        // the wrapped image itself is compared with equals.
        if (getClass() != obj.getClass())
            return false;
        RoundedLoadableImage other = (RoundedLoadableImage) obj;
        if (cornerRadius != other.cornerRadius)
            return false;
        if (height != other.height)
            return false;
        if (image == null) {
            if (other.image != null)
                return false;
        } else if (!image.equals(other.image))
            return false;
        if (width != other.width)
            return false;
        return true;
    }

    @Override
    public int keyHashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + cornerRadius;
        result = prime * result + height;
        result = prime * result + ((image == null) ? 0 : image.hashCode());
        result = prime * result + width;
        return result;
    }

    @Override
    public Bitmap load(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        Bitmap bitmap = image.load(context);
        // Sizes are scaled by density and truncated, e.g. 50 at density 2.0 gives 100 px, but
        // cornerRadius is passed as given. A null source goes in as an absent Optional, and an
        // absent result comes out as null.
        Optional<Bitmap> round = ImageUtils.createRoundedBitmap(context, Optional.fromNullable(bitmap),
                (int) (width * density), (int) (height * density), cornerRadius);
        Bitmap roundedBitmap = round.orNull();
        ImageUtils.recycleOldIfNotSame(bitmap, roundedBitmap);
        return roundedBitmap;
    }

    @Override
    public void predictSize(float density, View view) {
        // Both minimums are always set, unlike PhotoThumbnail, which skips a size of -1.
        view.setMinimumWidth((int) (width * density));
        view.setMinimumHeight((int) (height * density));
    }

    @Override
    public boolean showLoadingAnimation() {
        return image.showLoadingAnimation();
    }
}
