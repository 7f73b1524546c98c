package com.obtazo.nemo.ads;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.ads.formats.NativeAd;

/**
 * An ad image kept without its drawable: the URI, the scale and the pixel size of the bitmap it
 * replaced, so the view can load it again by URI.
 */
public class NativeUriOnlyImage extends NativeAd.Image {

    private final Uri uri;
    private final double scale;
    private int width;
    private int height;

    public NativeUriOnlyImage(Uri uri, double scale) {
        this.uri = uri;
        this.scale = scale;
    }

    /**
     * Always null: only the URI is kept.
     */
    @Override
    public Drawable getDrawable() {
        return null;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public double getScale() {
        return scale;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
