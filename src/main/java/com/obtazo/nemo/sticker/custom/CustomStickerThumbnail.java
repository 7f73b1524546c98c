/*
 * Describes one sticker thumbnail request for ImageLoader: how to fetch its bitmap, how to match
 * it against other requests, and what size to reserve while it loads. Two thumbnails count as the
 * same key when their stickers are equal, and CustomSticker decides that by id alone.
 */
package com.obtazo.nemo.sticker.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.sticker.custom.model.CustomSticker;
import com.obtazo.nemo.util.AbstractLoadableImage;
import com.obtazo.nemo.util.NemoUIs;

public class CustomStickerThumbnail extends AbstractLoadableImage {
    private static final int DEFAULT_WIDTH_IN_DP = 64;
    private static final int DEFAULT_HEIGHT_IN_DP = 64;
    private final CustomSticker customSticker;
    /**
     * Set by each load call and false until load has run.
     */
    private boolean loading = false;

    public CustomStickerThumbnail(CustomSticker customSticker) {
        this.customSticker = customSticker;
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
        // Only another CustomStickerThumbnail can match, and the sticker comparison then follows
        // CustomSticker.equals.
        CustomStickerThumbnail other = (CustomStickerThumbnail) obj;
        if (customSticker == null) {
            if (other.customSticker != null)
                return false;
        } else if (!customSticker.equals(other.customSticker))
            return false;
        return true;
    }

    @Override
    public int keyHashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((customSticker == null) ? 0 : customSticker.hashCode());
        return result;
    }

    @Override
    public Bitmap load(Context context) {
        // Asks the daemon for a 64 by 64 dp thumbnail; a null result means it is not ready yet.
        Bitmap bmp = NemoManagers.customStickerDaemon.loadThumb(customSticker, DEFAULT_WIDTH_IN_DP, DEFAULT_HEIGHT_IN_DP);
        // the loading state is true when bitmap is null
        loading = bmp == null;
        return bmp;
    }

    @Override
    public void predictSize(float density, View view) {
        // Sets the minimum size to 64 dp in pixels, so the cell has that size before the bitmap
        // arrives.
        view.setMinimumWidth(NemoUIs.toPixel(view.getContext(), DEFAULT_WIDTH_IN_DP));
        view.setMinimumHeight(NemoUIs.toPixel(view.getContext(), DEFAULT_HEIGHT_IN_DP));
    }

    @Override
    public boolean showLoadingAnimation() {
        return true;
    }

}
