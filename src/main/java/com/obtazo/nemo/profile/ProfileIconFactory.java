/*
 * Chooses which loadable image shows an account's icon. With no account it is a 91x91 default
 * avatar, with an own icon it is the downloaded one, and otherwise it is the contact photo. A
 * separate factory builds the current user's icon straight from the local file.
 */
package com.obtazo.nemo.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.friend.model.ContactIcon;
import com.obtazo.nemo.message.view.DefaultAvatarThumbnail;
import com.obtazo.nemo.model.account.AccountDto;
import com.obtazo.nemo.storage.LocalKeyPath;
import com.obtazo.nemo.util.AbstractLoadableImage;
import com.obtazo.nemo.util.LoadableImage;

import java.io.File;

public abstract class ProfileIconFactory {
    public static LoadableImage createIcon(Account account) {
        final LoadableImage accountIcon;
        if (account == null) {
            accountIcon = new DefaultAvatarThumbnail(R.drawable.default_member_icon_large, 91, 91);
        } else if (account.isIconExists()) {
            // isIconExists() is true on this branch, so the icon will look for its file.
            accountIcon = new ProfileAccountIcon(account.getId(), account.getLastUpdateTime(), account.isIconExists());
        } else {
            accountIcon = new ContactIcon(account.getPhotoId(), 91, 91);
        }
        return accountIcon;
    }

    public static LoadableImage createIcon(AccountDto accountDto) {
        // Always builds an account icon, even when isIconExists is false; its load then gives the
        // default large icon. A null accountDto throws NullPointerException.
        return new ProfileAccountIcon(accountDto.getUid(), accountDto.getLastUpdateTime(), accountDto.isIconExists());
    }

    public static LoadableImage createMyIcon() {
        return new AbstractLoadableImage() {
            @Override
            public boolean keyEquals(Object obj) {
                // Returns false even for itself and hashes every instance to 0, so no instance is
                // ever key-equal to another.
                return false;
            }

            @Override
            public int keyHashCode() {
                return 0;
            }

            @Override
            public Bitmap load(Context context) {
                LocalKeyPath iconLocalKeyPath = Account.createIconLocalKeyPath(NemoManagers.pref.getUid());
                File file = iconLocalKeyPath.toFile(NemoManagers.nemoFileService);
                Bitmap result = BitmapFactory.decodeFile(file.getAbsolutePath());
                // decodeFile returns null for a missing file, so a user without an icon gets the
                // regular, not large, default icon.
                if (result == null)
                    result = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_member_icon);
                return result;
            }

            @Override
            public void predictSize(float density, View view) {
            }
        };
    }

}
