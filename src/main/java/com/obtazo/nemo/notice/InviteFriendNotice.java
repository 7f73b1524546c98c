/*
 * Friend notice whose title fills the friend's nickname into the
 * receive_single_invite_friend_messages_content string. A click follows the base class and opens
 * the friend's timeline.
 */
package com.obtazo.nemo.notice;

import android.content.Context;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class InviteFriendNotice extends BaseFriendNotice {

    public static InviteFriendNotice create(String friendId, long noticeTime) {
        return new InviteFriendNotice(friendId, noticeTime);
    }

    /**
     * Stored again here because the base class's field is private and the nickname lookup needs
     * it.
     */
    private final String friendId;

    @JsonCreator
    private InviteFriendNotice(@JsonProperty("friendId") String friendId, @JsonProperty("noticeTime") long noticeTime) {
        super(friendId, noticeTime);
        this.friendId = friendId;
    }

    @Override
    public String getDisplayTitle(Context context) {
        String friendName = NemoManagers.friendManager.getNickname(context, friendId);
        return String.format(context.getString(R.string.receive_single_invite_friend_messages_content), friendName);
    }

}
