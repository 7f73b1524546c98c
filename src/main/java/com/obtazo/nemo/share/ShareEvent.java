/*
 * Lists share events, currently only REFRESH, together with an action name string.
 */
package com.obtazo.nemo.share;

public enum ShareEvent {

    //@formatter:off
    REFRESH
    //@formatter:on
    ;

    public static final String ACTION_NAME = "com.obtazo.nemo.share.SHARE_EVENT";
}
