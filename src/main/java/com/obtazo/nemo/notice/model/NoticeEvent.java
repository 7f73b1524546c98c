/*
 * Lists notice events and derives the broadcast action name and extra keys from this enum's fully
 * qualified class name, so each key carries that prefix.
 */
package com.obtazo.nemo.notice.model;

public enum NoticeEvent {
    FRIEND_INVITATION, 
    FRIEND_CONFIRMED, 
    STICKER_INDEX_UPDATE, 
    NOTICE_VIEW_UPDATE;

    public final static String ACTION_NAME = NoticeEvent.class.getName();

    public final static String KEY_FRIEND_UID = NoticeEvent.class.getName() + ".KEY_FRIEND_UID";
    
    public final static String KEY_FRIEND_UIDS = NoticeEvent.class.getName() + ".KEY_FRIEND_UIDS";
}
