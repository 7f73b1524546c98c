/*
 * A loadable placeholder image whose only role is to reserve space. load() returns a 1x1 bitmap,
 * and predictSize() sets the view's minimum size to the computed target. Equality and the hash use
 * only the target width and height, so two placeholders of the same size are treated as the same
 * key.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.obtazo.nemo.util.AbstractLoadableImage;

public class TransparentDrawable extends AbstractLoadableImage {

    private final int targetWidth, targetHeight;

    /**
     * Scales the image to the full screen width and keeps its aspect ratio. For example, a 540x960
     * px image on a 1080 px wide screen gives a ratio of 0.5 and a target of 1080x1920.
     */
    public TransparentDrawable(Context context, int imageWidthPixel, int imageHeightPixel) {
        int screenwidthPixel = context.getResources().getDisplayMetrics().widthPixels;
        float ratio = (float) imageWidthPixel / (float) screenwidthPixel;
        float destHeightPixel = (float) imageHeightPixel / ratio;

        this.targetWidth = screenwidthPixel;
        this.targetHeight = Math.round(destHeightPixel);
    }
    
    /**
     * Converts dp to px and rounds. For example, density 2.0 with 100x50 dp gives 200x100.
     */
    public TransparentDrawable(float density, int imageWidthDp, int imageHeightDp) {
        this.targetWidth = Math.round(density * imageWidthDp);
        this.targetHeight = Math.round(density * imageHeightDp);
    }

    @Override
    public boolean keyEquals(Object obj) {
        if (this == obj) return true;
        if (getClass() != obj.getClass()) return false;
        TransparentDrawable other = (TransparentDrawable) obj;
        if (targetHeight != other.targetHeight) return false;
        if (targetWidth != other.targetWidth) return false;
        return true;
    }

    @Override
    public int keyHashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + targetHeight;
        result = prime * result + targetWidth;
        return result;
    }

    @Override
    public Bitmap load(Context context) {
        // The returned bitmap does not set the size; the reserved space comes from predictSize().
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    @Override
    public void predictSize(float density, View view) {
        view.setMinimumHeight(targetHeight);
        view.setMinimumWidth(targetWidth);
    }

}
