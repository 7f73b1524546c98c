/*
 * Loads the same file as PhotoThumbnail but returns a rounded-corner copy sized to the dp values
 * times density; the key methods are inherited, and their exact class check keeps rounded and
 * plain thumbnails of one file apart.
 */
package com.obtazo.nemo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class RoundedPhotoThumbnail extends PhotoThumbnail {

    public RoundedPhotoThumbnail(File file, int widthInDp, int heightInDp) {
        super(file, widthInDp, heightInDp);
    }

    @Override
    public Bitmap load(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        Optional<Bitmap> round = ImageUtils.createRoundedBitmap(context, Optional.fromNullable(bitmap),
                (int) (widthInDp * density), (int) (heightInDp * density), 8f);
        Bitmap roundedBitmap = round.orNull();
        ImageUtils.recycleOldIfNotSame(bitmap, roundedBitmap);
        return roundedBitmap;
    }
}
