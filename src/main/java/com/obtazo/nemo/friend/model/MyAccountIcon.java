/*
 * Account icon for the uid held in NemoManagers.pref, read once at construction. It always reports
 * an existing icon, never fetches from the server and never expires.
 */
package com.obtazo.nemo.friend.model;

import com.obtazo.nemo.NemoManagers;

class MyAccountIcon extends AbstractAccountIcon {
    public MyAccountIcon(int widthInDp, int heightInDp) {
        super(NemoManagers.pref.getUid(), widthInDp, heightInDp);
    };

    @Override
    public boolean isIconExists() {
        return true;
    }

    @Override
    protected boolean fetchFromServer() {
        return false;
    }

    @Override
    public boolean isIconExpired(long lastUpdateTime) {
        return false;
    }
}
