/*
 * Answers icon questions for an account id by looking the friend up through
 * NemoManagers.friendManager on every call. The robot id is special-cased: its icon always exists
 * and expires by age rather than by account update time.
 */
package com.obtazo.nemo.friend.model;

import com.obtazo.nemo.NemoManagers;

class AccountIcon extends AbstractAccountIcon {

    public AccountIcon(String friendId, int defaultIconWidth, int defaultIconHeight) {
        super(friendId, defaultIconWidth, defaultIconHeight);
    }

    @Override
    public boolean isIconExists() {
        if (Account.isRobot(uid)) {
            return true;
        } else {
            // An id with no stored friend yields false here and in isIconExpired, so an unknown
            // account never counts as having an icon or a stale one.
            Account account = NemoManagers.friendManager.findFriendByFriendId(uid);
            if (account != null) {
                return account.isIconExists();
            }
        }
        return false;
    }

    @Override
    public boolean isIconExpired(long iconCreateTime) {
        if (Account.isRobot(uid)) {
            // the robot icon expires after seven days
            if (System.currentTimeMillis() - iconCreateTime > 604800000L) {
                return true;
            }
            return false;
        } else {
            Account account = NemoManagers.friendManager.findFriendByFriendId(uid);
            if (account != null) {
                // The icon is stale only when the account was updated after it was created; equal
                // times count as fresh.
                return account.getLastUpdateTime() > iconCreateTime;
            }
        }
        return false;
    }

}
