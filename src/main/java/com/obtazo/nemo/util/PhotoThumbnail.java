/*
 * Describes an image file to load as a bitmap, optionally scaled to a size given in dp. keyEquals
 * and keyHashCode identify a thumbnail by file and both sizes, load decodes and scales it for the
 * context's density, and predictSize reserves room on a view before loading finishes.
 */
package com.obtazo.nemo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import java.io.File;

public class PhotoThumbnail extends AbstractLoadableImage {
    protected final File file;
    protected final int widthInDp;
    protected final int heightInDp;

    public PhotoThumbnail(File file) {
        // -1 for both sizes means the decoded bitmap is returned at its own size.
        this(file, -1, -1);
    }

    public PhotoThumbnail(File file, int widthInDp, int heightInDp) {
        this.file = file;
        this.widthInDp = widthInDp;
        this.heightInDp = heightInDp;
    }

    @Override
    public boolean keyEquals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing exact classes keeps a subclass, such as a rounded thumbnail of the same file
        // and size, from matching a plain one.
        if (getClass() != obj.getClass())
            return false;
        PhotoThumbnail other = (PhotoThumbnail) obj;
        if (file == null) {
            if (other.file != null)
                return false;
        } else if (!file.equals(other.file))
            return false;
        if (heightInDp != other.heightInDp)
            return false;
        if (widthInDp != other.widthInDp)
            return false;
        return true;
    }

    @Override
    public int keyHashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((file == null) ? 0 : file.hashCode());
        result = prime * result + heightInDp;
        result = prime * result + widthInDp;
        return result;
    }

    @Override
    public Bitmap load(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        // Scaling happens only when decoding succeeded and both sizes are set; sizes are truncated
        // to whole pixels, e.g. 40 dp at density 1.5 gives 60 px.
        if (bitmap != null && widthInDp != -1 && heightInDp != -1)
            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (widthInDp * density), (int) (heightInDp * density), true);
        return bitmap;
    }

    @Override
    public void predictSize(float density, View view) {
        // Each dimension is applied on its own, so a size of -1 leaves that minimum untouched.
        if (heightInDp != -1)
            view.setMinimumHeight((int) (heightInDp * density));
        if (widthInDp != -1)
            view.setMinimumWidth((int) (widthInDp * density));
    }
}
