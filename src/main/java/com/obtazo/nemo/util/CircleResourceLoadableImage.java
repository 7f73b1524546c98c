/*
 * Renders a drawable resource clipped to the avatar mask shape at a fixed pixel size, keyed by
 * resource id, width and height together. load paints the mask into a new ARGB bitmap and draws
 * the decoded resource over it, so only the masked area shows. predictSize reserves a fixed area
 * in the view.
 */
package com.obtazo.nemo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.obtazo.nemo.R;

public class CircleResourceLoadableImage extends AbstractLoadableImage {
    private final int resourceId;
    private final int width;
    private final int height;

    public CircleResourceLoadableImage(int resourceId, int width, int height) {
        this.resourceId = resourceId;
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean keyEquals(Object obj) {
        if (this == obj) return true;
        if (getClass() != obj.getClass()) return false;
        CircleResourceLoadableImage other = (CircleResourceLoadableImage) obj;
        if (height != other.height) return false;
        if (resourceId != other.resourceId) return false;
        if (width != other.width) return false;
        return true;
    }

    @Override
    public int keyHashCode() {
        final int prime = 31;
        int result = 1;
        // Folds in the same three fields keyEquals compares, so equal keys hash alike.
        result = prime * result + height;
        result = prime * result + resourceId;
        result = prime * result + width;
        return result;
    }

    @Override
    public Bitmap load(Context context) {
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), resourceId);
        Bitmap finalBm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(finalBm);
        
        Drawable mask = context.getResources().getDrawable(R.drawable.status_avatar_mask);
        mask.setBounds(new Rect(0, 0, width, height));
        mask.draw(canvas);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // SRC_IN keeps the resource's pixels only where the mask already drew opaque pixels, so
        // the mask's outline becomes the image's shape.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Source and destination rectangles match, so the top-left width-by-height area is copied
        // unscaled, and a larger resource is cropped rather than shrunk.
        canvas.drawBitmap(bm, new Rect(0, 0, width, height), new Rect(0, 0, width, height) , paint);

        // The decoded resource is not needed once its pixels are in finalBm.
        ImageUtils.recycleQuietly(bm);

        return finalBm;
    }

    @Override
    public void predictSize(float density, View view) {
        // Uses 44 times density rather than the width and height fields, e.g. 88 pixels at density
        // 2.
        view.setMinimumWidth((int)(44*density));
        view.setMinimumHeight((int)(44*density));
    }

}
