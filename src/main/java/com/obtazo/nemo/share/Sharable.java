package com.obtazo.nemo.share;

import android.content.Context;

import com.obtazo.nemo.group.model.ChatGroup;

import java.util.List;

/**
 * Implemented by photos and videos that can be sent to several chat groups at once.
 */
public interface Sharable {
    /**
     * Send the media or text to the chatGroups.
     *
     * @return True or false for sending the media or text to all chatGroups
     * successfully or not.
     */
    public boolean share(Context context, List<ChatGroup> chatGroups);
}
