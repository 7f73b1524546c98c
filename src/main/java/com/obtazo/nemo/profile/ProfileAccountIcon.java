/*
 * Provides the large account icon for a uid. It decodes the local icon file when the account has
 * one and the file is not older than the account's last update; otherwise it falls back to the
 * bundled default large icon. A missing or outdated file triggers a download-or-delete request
 * instead of a decode, so load returns the default until a later load sees the new file.
 */
package com.obtazo.nemo.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.storage.LocalKeyPath;
import com.obtazo.nemo.util.AbstractLoadableImage;
import com.obtazo.nemo.util.Files;

import java.io.File;

/**
 * Loads the large icon bitmap of an {@link Account}.
 * The lastUpdateTime field is part of {@link #keyEquals(Object)} and
 * {@link #keyHashCode()}, so instances with the same uid and iconExists field
 * but a different lastUpdateTime are not treated as the same cached image.
 */
class ProfileAccountIcon extends AbstractLoadableImage {

    private final String uid;

    private final long lastUpdateTime;

    private final boolean iconExists;

    public ProfileAccountIcon(String uid, long lastUpdateTime, boolean iconExists) {
        this.uid = uid;
        this.lastUpdateTime = lastUpdateTime;
        this.iconExists = iconExists;
    }

    /**
     * Expired means the account changed strictly after the file was written: lastUpdateTime 2000
     * against a file time of 1500 is expired, while equal times are not.
     */
    public boolean isIconExpired(long iconCreateTime) {
        return (lastUpdateTime > iconCreateTime);
    }

    @Override
    public boolean keyEquals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ProfileAccountIcon other = (ProfileAccountIcon) obj;
        return (((iconExists == other.iconExists)
                && (lastUpdateTime == other.lastUpdateTime)
                && (uid == null
                    ? other.uid == null
                    : uid.equals(other.uid))));
    }

    @Override
    public int keyHashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode uses; the next step folds the long's two
        // halves as Long.hashCode does.
        result = prime * result
                + (iconExists ? 1231 : 1237);
        result = prime * result
                + (int) (lastUpdateTime ^ (lastUpdateTime >>> 32));
        result = prime * result
                + ((uid == null) ? 0 : uid.hashCode());
        return result;
    }

    @Override
    public Bitmap load(Context context) {
        Bitmap result = null;
        // When iconExists is false no file is looked at, and the default icon is always returned.
        if (this.iconExists) {
            LocalKeyPath iconLocalKeyPath = Account.createIconLocalKeyPath(this.uid);
            final File normalFile = iconLocalKeyPath .toFile(NemoManagers.nemoFileService);
            if (!Files.exists(normalFile)
                    || isIconExpired(normalFile.lastModified()))
                NemoManagers.friendManager.downloadOrDeleteUserIcon(context, uid, true);
            else
                result = BitmapFactory.decodeFile(normalFile.getAbsolutePath());
        }
        // This also covers a null from decodeFile, which BitmapFactory returns for an unreadable
        // file.
        if (result == null)
            result = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_member_icon_large);
        return result;
    }

    @Override
    public void predictSize(float density, View view) {
    }
}
