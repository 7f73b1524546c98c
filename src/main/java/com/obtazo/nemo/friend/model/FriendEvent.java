/*
 * Lists the friend-related event codes carried by Intents with ACTION_NAME, plus the extra keys
 * for those Intents.
 */
package com.obtazo.nemo.friend.model;

import android.content.Intent;

public enum FriendEvent {

    ADD,
    DELETE,
    UPDATE,
    IMPORT,
    BLOCKED,
    UNBLOCKED,
    ACCOUNT_ICON_UPDATE,
    FACEBOOK_ICON_UPDATE,
    INVITE_FRIEND,
    RELOAD_RECOMMEND,
    REMOVE_RECOMMEND,
    HAS_NEW_ONE_WAY_FRIEND
    
    ;
    public static final String KEY_FRIEND_MODEL = "com.obtazo.nemo.friend.model.KEY_FRIEND_MODEL";
    public static final String KEY_FRIEND_UID = "com.obtazo.nemo.friend.model.KEY_FRIEND_UID";
    public static final String KEY_FRIEND_UIDS = "com.obtazo.nemo.friend.model.KEY_FRIEND_UIDS";
    public static final String ACTION_NAME = "com.obtazo.nemo.friend.model.FRIEND_EVENT";

    /**
     * True only when the action equals ACTION_NAME and the event-code extra is the same constant.
     * Enum deserialization yields the canonical constant, so == is enough.
     */
    public static boolean match(Intent intent, FriendEvent event) {
        return ACTION_NAME.equals(intent.getAction()) && event == intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
    }
}
