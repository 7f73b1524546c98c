/*
 * Loads an image from an app resource id and treats the id alone as its cache key. Two instances
 * with the same resource are therefore equal keys even when their sizes differ, and predictSize
 * can reserve view space before the bitmap is decoded.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.obtazo.nemo.util.AbstractLoadableImage;

public class DefaultDrawable extends AbstractLoadableImage {

    private final int resId;
    /**
     * With the one-argument constructor these stay 0, and predictSize then sets both minimum sizes
     * to 0.
     */
    private int widthInDp;
    private int heightInDp;
    
    public DefaultDrawable(int resId) {
        this.resId = resId;
    }
    
    public DefaultDrawable(int resId, int widthInDp, int heightInDp) {
        this.resId = resId;
        this.widthInDp = widthInDp;
        this.heightInDp = heightInDp;
    }
    
    private int haseCode() {
        return resId;
    }
    
    @Override
    public boolean keyEquals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DefaultDrawable other = (DefaultDrawable) obj;
        // Sizes are ignored here, matching keyHashCode, which also uses only resId.
        if (resId != other.resId) {
            return false;
        }
        return true;
    }

    @Override
    public int keyHashCode() {
        // Equal ids always give equal hashes; for example, resId 5 gives 36.
        return haseCode() + 31;
    }

    @Override
    public Bitmap load(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    @Override
    public void predictSize(float density, View iv) {
        // Converts dp to pixels and truncates; for example, 48 dp at density 1.5 gives a minimum
        // of 72 px.
        iv.setMinimumHeight((int) (heightInDp * density));
        iv.setMinimumWidth((int) (widthInDp * density));
    }
}
