/*
 * Loads a user's cover picture from its local file, scaled down to a target size taken from the
 * display width. When the file is missing or more than a day old, it asks the friend manager to
 * fetch it. The cache key combines the uid with both target sides, so the same user's cover on
 * screens of different widths gives distinct keys.
 */
package com.obtazo.nemo.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.storage.LocalKeyPath;
import com.obtazo.nemo.util.AbstractLoadableImage;
import com.obtazo.nemo.util.Files;
import com.obtazo.nemo.util.ImageUtils;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class CoverImage extends AbstractLoadableImage {

    public static final int HEIGHT_OF_COVER = 180;
    public static final int WIDTH_OF_COVER = 640;
    /**
     * Both target sides come from the display's pixel width set in the constructor. They bound the
     * decode in load and set the minimum view size.
     */
    private final int targetHeight;
    private final int targetWidth;
    private final String uid;

    public CoverImage(Context context, String uid) {
        this.uid = uid;
        int widthPixel = context.getResources().getDisplayMetrics().widthPixels;
        this.targetWidth = widthPixel;
        this.targetHeight = this.targetWidth;
    }

    @Override
    public boolean keyEquals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CoverImage other = (CoverImage) obj;
        if (targetHeight != other.targetHeight)
            return false;
        if (targetWidth != other.targetWidth)
            return false;
        if (uid == null) {
            if (other.uid != null)
                return false;
        } else if (!uid.equals(other.uid))
            return false;
        return true;
    }

    @Override
    public int keyHashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + targetHeight;
        result = prime * result + targetWidth;
        result = prime * result + ((uid == null) ? 0 : uid.hashCode());
        return result;
    }

    @Override
    public Bitmap load(Context context) {
        // With no local file, a download is requested and null is returned at once, so the caller
        // gets no bitmap until a later load finds the file.
        LocalKeyPath coverLocalKeyPath = Account.createCoverLocalKeyPath(uid);
        File coverFile = NemoManagers.nemoFileService.getKeyPathFile(coverLocalKeyPath);
        if (!Files.exists(coverFile)) {
            NemoManagers.friendManager.downloadCoverIfRequired(uid);
            return null;
        }

        // orNull turns an absent decode result into null, so an unreadable file also yields null
        // but still reaches the age check below.
        Bitmap bitmap = ImageUtils.decodeAndScaleDownToBitmap(coverFile.getAbsolutePath(), 0, targetWidth, targetHeight).orNull();
        // refresh the cover when the local copy is older than one day
        if (FileUtils.isFileOlder(coverFile, System.currentTimeMillis() - (1000 * 60 * 60 * 24))) {
            // The threshold is 1000*60*60*24 = 86,400,000 ms, which fits in an int. A stale file
            // is still decoded and returned; the download only refreshes it for later loads.
            NemoManagers.friendManager.downloadCoverIfRequired(uid);
        }
        return bitmap;
    }

    @Override
    public void predictSize(float density, View view) {
        // Sizes are set as raw pixels; density is not applied.
        view.setMinimumHeight(targetHeight);
        view.setMinimumWidth(targetWidth);
    }
}
