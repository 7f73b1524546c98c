/*
 * Loadable image for one sticker's thumbnail. Width and height are kept in dp and converted to
 * pixels both when sizing the view and when decoding. load decodes the file the sticker manager
 * maps the sticker to. When that file is absent, it requests a download and reports loading. The
 * cache identity uses only the sticker, so one sticker shown at two sizes counts as the same key.
 */
package com.obtazo.nemo.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.model.sticker.StickerDto;
import com.obtazo.nemo.util.AbstractLoadableImage;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.ImageUtils;
import com.obtazo.nemo.util.NemoUIs;

import java.io.File;

public class StickerThumbnail extends AbstractLoadableImage {

    public static final int DEFAULT_WIDTH_IN_DP = 64;
    public static final int DEFAULT_HEIGHT_IN_DP = 64;

    private final StickerDto sticker;
    private boolean loading = false;
    private final int width;
    private final int height;

    public StickerThumbnail(StickerDto sticker, int width, int height) {
        this.sticker = sticker;
        this.width = width;
        this.height = height;
    }

    /**
     * Uses the 64 by 64 dp defaults.
     */
    public StickerThumbnail(StickerDto sticker) {
        this(sticker, DEFAULT_WIDTH_IN_DP, DEFAULT_HEIGHT_IN_DP);
    }


    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public boolean keyEquals(Object obj) {
        if (this == obj)
            return true;
        if (getClass() != obj.getClass())
            return false;
        final StickerThumbnail other = (StickerThumbnail) obj;
        // Size is left out of the key, unlike StickerItemThumbnail: StickerThumbnail(s, 64, 64)
        // and StickerThumbnail(s, 32, 32) are keyEquals and share keyHashCode.
        if (sticker == null) {
            if (other.sticker != null)
                return false;
        } else if (!sticker.equals(other.sticker))
            return false;
        return true;
    }

    @Override
    public int keyHashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((sticker == null) ? 0 : sticker.hashCode());
        return result;
    }

    @Override
    public void predictSize(float density, View imageView) {
        // The cast truncates: 64 dp at density 1.5 gives 96 px, and at 1.33 gives 85.12, which
        // becomes 85.
        imageView.setMinimumHeight((int) (height * density));
        imageView.setMinimumWidth((int) (width * density));
    }

    @Override
    public Bitmap load(Context context) {
        if (sticker != null) {
            File thumbnailFile = NemoManagers.stickerManager.getStickerThumbnailKeyPathFile(sticker);
            if (Files.exists(thumbnailFile)) {
                // Width and height go through NemoUIs.toPixel here, so the decode target follows
                // the device density just as predictSize does.
                Bitmap rv = ImageUtils
                        .decodeAndScaleDownToBitmap(thumbnailFile.getAbsolutePath(), 0,
                                NemoUIs.toPixel(context, width), NemoUIs.toPixel(context, height))
                        .orNull();
                loading = false;
                return rv;
            } else {
                NemoManagers.stickerManager.downloadStickerThumbnail(sticker);
            }
        }
        // A null sticker also ends here: it reports loading and returns null without requesting
        // any download.
        loading = true;
        return null;
    }






}
