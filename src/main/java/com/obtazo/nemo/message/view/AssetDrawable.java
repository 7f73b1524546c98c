/*
 * Loadable image read from a file in the app's assets. Its cache key is the asset name alone. load
 * decodes the asset into a bitmap, and predictSize reserves view space from the optional dp
 * dimensions.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.obtazo.nemo.util.AbstractLoadableImage;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class AssetDrawable extends AbstractLoadableImage {

    private final String resourceName;
    /**
     * Both stay 0 with the one-argument constructor, and predictSize then sets a minimum size of
     * 0.
     */
    private int widthInDp;
    private int heightInDp;

    public AssetDrawable(String resourceName) {
        this.resourceName = resourceName;
    }

    public AssetDrawable(String resourceName, int widthInDp, int heightInDp) {
        this.resourceName = resourceName;
        this.widthInDp = widthInDp;
        this.heightInDp = heightInDp;
    }

    @Override
    public boolean keyEquals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AssetDrawable other = (AssetDrawable) obj;
        if (resourceName == null) {
            if (other.resourceName != null)
                return false;
        } else if (!resourceName.equals(other.resourceName))
            return false;
        return true;
    }

    @Override
    public int keyHashCode() {
        final int prime = 31;
        int result = 1;
        // Depends only on resourceName, matching what keyEquals compares.
        result = prime * result + resourceName.hashCode();
        return result;
    }

    @Override
    public Bitmap load(Context context) {
        InputStream open = null;
        try {
            open = context.getAssets().open(resourceName);
            // decodeStream returns null for data it cannot decode, and an IOException also returns
            // null. Callers get null both for a missing asset and for an unreadable one.
            return BitmapFactory.decodeStream(open);
        } catch (IOException e) {
            return null;
        } finally {
            // Closes the stream on every path, including when open failed and the variable is
            // still null.
            IOUtils.closeQuietly(open);
        }
    }
    
    /**
     * Converts dp to pixels. For example, 40 dp at density 2.0 gives 80 px, with any fraction
     * truncated by the int cast.
     */
    public void predictSize(float density, View view) {
        view.setMinimumHeight((int) (heightInDp * density));
        view.setMinimumWidth((int) (widthInDp * density));
    }

}
