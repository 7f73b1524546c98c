/*
 * Turns an image file into a rounded-corner avatar bitmap, with the file alone as its key. load
 * decodes the file scaled to screen density and rounds it at the fixed avatar size. predictSize
 * reserves view space from the constructor's width and height.
 */
package com.obtazo.nemo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.File;

public class AvatarThumbnail extends AbstractLoadableImage {
    public static final int AVATAR_WIDTH = 50;
    public static final int AVATAR_HEIGHT = 50;
    public static final float AVATAR_CORNER_RADIUS = 10f;
    
    private final File file;
    private int width;
    private int height;

    /**
     * Leaves width and height at 0, so predictSize then sets a minimum size of 0.
     */
    public AvatarThumbnail(File file) {
        this.file = file;
    }
    
    public AvatarThumbnail(File file, int width, int height) {
        this.file = file;
        this.width = width;
        this.height = height;
    }

    private int haseCode() {
        return file == null? 0: file.hashCode();
    }

    @Override
    public boolean keyEquals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AvatarThumbnail avatarThumbnail = (AvatarThumbnail) o;
        if (file == null) { if (avatarThumbnail.file != null) return false; } else if (!file.equals(avatarThumbnail.file)) return false;
        return true;
    }

    @Override
    public int keyHashCode() {
        // Matches keyEquals, so equal files give equal hashes, and a null file hashes to 31.
        return 31 + haseCode();
    }


    @Override
    public Bitmap load(Context context) {
        
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // The file is treated as 160 dpi and scaled to the device density, e.g. a 50-pixel image
        // decodes to 100 pixels on a 320 dpi screen.
        opt.inDensity = DisplayMetrics.DENSITY_DEFAULT; 
        opt.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
        opt.inScaled = true;
        
        Bitmap thumbnailBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
        Bitmap roundedBitmap = ImageUtils.createRoundedBitmap(context, Optional.fromNullable(thumbnailBitmap), AVATAR_WIDTH, AVATAR_HEIGHT, AVATAR_CORNER_RADIUS).orNull();
        
        return roundedBitmap;
    }

    @Override
    public void predictSize(float density, View view) {
        view.setMinimumHeight((int)(height*density));
        view.setMinimumWidth((int)(width*density));
    }

}
