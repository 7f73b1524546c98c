/*
 * Wraps another loadable image and turns its bitmap into a rounded bitmap of a fixed size over a
 * background drawable. Only the wrapped image decides the key. Width, height and background take
 * no part in keyEquals or keyHashCode, so two wrappers around equal images compare equal even at
 * different sizes.
 */
package com.obtazo.nemo.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.obtazo.nemo.util.AbstractLoadableImage;
import com.obtazo.nemo.util.ImageUtils;
import com.obtazo.nemo.util.LoadableImage;
import com.obtazo.nemo.util.Optional;

public class RoundedProfileIcon extends AbstractLoadableImage {

    private final int backgroundResId;
    private final LoadableImage loadableImage;
    private final int width;
    private final int height;

    public RoundedProfileIcon(LoadableImage loadableImage, int width, int height, int backgroundResId) {
        super();
        this.loadableImage = loadableImage;
        this.width = width;
        this.height = height;
        this.backgroundResId = backgroundResId;
    }

    @Override
    public boolean keyEquals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        RoundedProfileIcon other = (RoundedProfileIcon) obj;
        if (loadableImage == null) {
            if (other.loadableImage != null)
                return false;
        } else if (!loadableImage.equals(other.loadableImage))
            return false;
        return true;
    }

    @Override
    public int keyHashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((loadableImage == null) ? 0 : loadableImage.hashCode());
        return result;
    }

    @Override
    public Bitmap load(Context context) {
        // A null from the wrapped image passes through as null before any rounding.
        Bitmap originalBitmap = loadableImage.load(context);
        if (originalBitmap == null)
            return null;
        // The bitmap goes through Optional.of because it is known to be non-null here, and get()
        // unwraps the rounded result.
        return ImageUtils.createRoundedBitmap(Optional.of(originalBitmap), width, height, context.getResources().getDrawable(backgroundResId)).get();
    }

    @Override
    public void predictSize(float density, View view) {
        // Sizes are used as raw pixels; density is ignored.
        view.setMinimumHeight(height);
        view.setMinimumWidth(width);
    }

}
