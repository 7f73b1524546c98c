/*
 * Notice about a friend confirmation, where `from` holds the name of a ConfirmFriendType constant.
 * The title looks up that constant's string resource and fills in the friend's nickname.
 */
package com.obtazo.nemo.notice;

import android.content.Context;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@Deprecated
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class ConfirmFriendNotice extends BaseFriendNotice {

    /**
     * Each constant carries the string resource for its title, and only the constant's name is
     * stored.
     */
    public static enum ConfirmFriendType {

        CONFIRM(R.string.confirm_single_invite_friend_messages_content),

        IMPORT_FROM_CONTACTS(R.string.notice_import_from_contacts_one),

        CHATTING_ACTIVITY_DIALOG(R.string.confirm_single_invite_friend_messages_content),

        IMPORT_FROM_FACEBOOK(R.string.notice_import_from_facebook_one),

        CONFIRM_CHANNEL_SUBSCRIPTION(R.string.confirm_channel_subscription_title);

        private final int i18nKey;

        private ConfirmFriendType(int i18nKey) {
            this.i18nKey = i18nKey;
        }
    }

    public static ConfirmFriendNotice create(String friendId, long noticeTime, ConfirmFriendType confirmFriendType) {
        // Only name() is persisted. A stored notice whose name matches no current constant falls
        // back to the default title text.
        return new ConfirmFriendNotice(friendId, noticeTime, confirmFriendType.name());
    }

    private final String friendId;

    private final String from;

    @JsonCreator
    protected ConfirmFriendNotice(@JsonProperty("friendId") String friendId, @JsonProperty("noticeTime") long noticeTime, @JsonProperty("from") String from) {
        super(friendId, noticeTime);
        // Kept here as well because the base class's field is private and the title lookup needs
        // the id.
        this.friendId = friendId;
        this.from = from;
    }

    @Override
    public String getDisplayTitle(Context context) {
        String friendName = NemoManagers.friendManager.getNickname(context, friendId);
        ConfirmFriendType[] types = ConfirmFriendType.values();
        // This is the default when no constant matches. For example, "IMPORT_FROM_CONTACTS"
        // selects notice_import_from_contacts_one, while an unmatched "XYZ" keeps this text. A
        // null `from` throws a NullPointerException at the equals call.
        int i18nKey = R.string.confirm_single_invite_friend_messages_content;
        for (ConfirmFriendType type : types) {
            if (from.equals(type.name())) {
                i18nKey = type.i18nKey;
                break;
            }
        }
        return String.format(context.getString(i18nKey), friendName);
    }

    @JsonProperty
    public String getFrom() {
        return from;
    }

}
