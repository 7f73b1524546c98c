/*
 * Contact photo icon requested at 91 by 91 that shows the large default member drawable when the
 * photo is missing.
 */
package com.obtazo.nemo.profile;

import com.obtazo.nemo.R;
import com.obtazo.nemo.friend.model.ContactIcon;

class ProfileContactIcon extends ContactIcon {

    public ProfileContactIcon(final long photoId) {
        super(photoId, 91, 91);
    }

    @Override
    public int imageMissingResourceId() {
        return R.drawable.default_member_icon_large;
    }

}
