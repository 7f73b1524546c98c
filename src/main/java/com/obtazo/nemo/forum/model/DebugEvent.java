/*
 * Single debug event code sent under its own broadcast action; DURATION names an extra that no
 * shown code reads.
 */
package com.obtazo.nemo.forum.model;

import android.content.Intent;

public enum DebugEvent {
    FORUM_ARTICLE_NETWORK
    ;
    public static final String ACTION_NAME = "com.obtazo.nemo.forum.model.DEBUG_EVENT";
    public static final String DURATION = "com.obtazo.nemo.forum.model.DEBUG_EVENT.DURATION";

    public static boolean matchForumArticleNetwork(Intent intent){
        // A null action yields false without throwing; == works because deserialized enum
        // constants resolve to the same instance.
        return ACTION_NAME.equals(intent.getAction()) && DebugEvent.FORUM_ARTICLE_NETWORK == intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
    }
}
