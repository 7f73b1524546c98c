/*
 * Wraps raw message content, kept as is, together with a MessageInfo supplied by the caller. Both
 * fallback factories attach that MessageInfo, and the two-argument form sets unknownHidden to
 * false. The message is never pushed and never copyable, and its notification and backup lines
 * show generic resource text instead of the content.
 */
package com.obtazo.nemo.message.model;

import android.content.Context;

import com.obtazo.nemo.R;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use=JsonTypeInfo.Id.NAME)
public class UnknownMessage extends DomainMessage {

    private static final long serialVersionUID = -7234439519810623892L;

    public static UnknownMessage fallback(String originalContent, MessageInfo messageInfo) {
        return fallback(originalContent, messageInfo, false);
    }
    
    /**
     * Unlike the other factories, this one does not call initial(); it sets the supplied
     * MessageInfo instead.
     */
    public static UnknownMessage fallback(String originalContent, MessageInfo messageInfo, boolean unknownHidden) {
        UnknownMessage unknownMessage = new UnknownMessage(originalContent, unknownHidden);
        unknownMessage.setMessageInfo(messageInfo);
        return unknownMessage;
    }
    
    private final String originalContent;
    private final boolean unknownHidden;

    @JsonCreator
    UnknownMessage(@JsonProperty("originalContent") String originalContent, 
            @JsonProperty("unknownHidden") boolean unknownHidden) {
        this.originalContent = originalContent;
        this.unknownHidden = unknownHidden;
    }

    
    @Override
    public boolean isCopyable() {
        return false;
    }


    @Override
    public boolean requirePush() {
        return false;
    }

    @Override
    public boolean isHidden() {
        // Visibility comes from the per-instance flag, so messages built by the two-argument
        // factory are visible.
        return this.unknownHidden;
    }

    
    @Override
    public MessageItemViewType getItemViewType(String myUid) {
        return isSender(myUid) ? MessageItemViewType.UNKNOWN_SELF : MessageItemViewType.UNKNOWN_OTHER;
    }

    @Override
    public String getNotificationMsg(Context context, String... params) {
        // The notification ignores both params and the original content.
        return context.getString(R.string.unknown_message);
    }


    @Override
    public String toString() {
        return "UnknownMessage [originalContent=" + originalContent + "]";
    }


    @JsonProperty
    public String getOriginalContent() {
        return originalContent;
    }


    @Override
    public String getBackupMessage(Context context) {
        // Backups show only a generic italic label, never originalContent.
        return "<span class=\"italic-font\">" +  context.getString(R.string.export_msg_unknown) + "</span>";
    }

}
