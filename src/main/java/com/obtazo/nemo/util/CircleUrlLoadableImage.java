/*
 * Shows an image from a URL clipped to the avatar mask, downloading it first when its file is
 * absent. load asks UrlFileType for the URL's file. If the file exists, load decodes, scales and
 * masks it. Otherwise it starts a download and reports loading until a later load finds the file.
 */
package com.obtazo.nemo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.util.urlimage.UrlFileType;

import java.io.File;

public class CircleUrlLoadableImage extends AbstractLoadableImage {
  
    private final String url;
    private final UrlFileType type;
    private final int width;
    private final int height;

    /**
     * Set by load: true after a download starts, false once the file is found. isLoading reads it.
     */
    private boolean loading;
    
    public CircleUrlLoadableImage(String url, UrlFileType type, int width, int height) {
        this.url = url;
        this.type = type;
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }
    
    @Override
    public boolean keyEquals(Object obj) {
        if (this == obj) return true;
        if (getClass() != obj.getClass()) return false;
        CircleUrlLoadableImage other = (CircleUrlLoadableImage) obj;
        // Only the URL is part of the key, so the same URL with another size or type counts as
        // equal.
        if (url == null) { if (other.url != null) return false; } else if (!url.equals(other.url)) return false;
        return true;
    }

    @Override
    public int keyHashCode() {
        // Hashes the URL alone to stay consistent with keyEquals, and a null URL gives 31.
        return 31 + ((url == null) ? 0 : url.hashCode());
    }

    @Override
    public Bitmap load(Context context) {
        final File downloadFile = type.getFile(url);

        if (Files.exists(downloadFile)) {
            loading = false;
            // Scaled to width by height first, so the unscaled copy below fills the whole mask.
            final Bitmap bm = ImageUtils.decodeAndScaleUpOrDownToBitmap(downloadFile.getAbsolutePath(), width, height).get();
            
            Bitmap finalBm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(finalBm);
            
            Drawable mask = context.getResources().getDrawable(R.drawable.status_avatar_mask);
            mask.setBounds(new Rect(0, 0, width, height));
            mask.draw(canvas);
    
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bm, new Rect(0, 0, width, height), new Rect(0, 0, width, height) , paint);
    
            ImageUtils.recycleQuietly(bm);
    
            return finalBm;
        } else {
            // keyHashCode goes with the request, so every instance with an equal key passes the
            // same number.
            NemoManagers.asyncHttpClient.startDownload(url, type, keyHashCode());
            loading = true;
            // Null means nothing to show yet, and isLoading now returns true.
            return null;
        }
    }

    @Override
    public void predictSize(float density, View view) {
        view.setMinimumWidth((int)(44*density));
        view.setMinimumHeight((int)(44*density));
    }

}
