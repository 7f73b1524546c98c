/*
 * Announces that one member was removed from a chat group, recording the remover's uid and the
 * removed member's uid and display name. Two factories build the same payload but differ in who it
 * is addressed to: createByOwner targets the topic with a null receiver set, while
 * createForToBeRemoved targets only the removed member's uid. Each factory stores the destination
 * and then calls initial(), and createDestination simply returns that stored value. Only the
 * factories set destination, so an instance made directly through the constructor returns null
 * from createDestination.
 */
package com.obtazo.nemo.message.model;

import android.content.Context;

import com.obtazo.nemo.R;
import com.obtazo.nemo.endpoint.frame.Destination;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use=JsonTypeInfo.Id.NAME) 
public class RemoveChatGroupMemberMessage extends DomainMessage {

    private static final long serialVersionUID = -5654349775606402018L;
    private Destination destination;
    private final String topic;
    private final String removerUid;
    private final String toBeRemovedUid;
    private final String toBeRemovedName;
    
    
    public static RemoveChatGroupMemberMessage createByOwner( 
            String topic, String removerUid, String toBeRemovedUid, String toBeRemovedName) {
        
        RemoveChatGroupMemberMessage removeToBeRemovedMsg = new RemoveChatGroupMemberMessage(topic, removerUid, toBeRemovedUid, toBeRemovedName);
        // A null receiver set is passed here, unlike the single-uid set in createForToBeRemoved;
        // both factories use the same topic.
        Destination pushDestination = new Destination(topic, null);

        removeToBeRemovedMsg.destination = pushDestination;
        removeToBeRemovedMsg.initial();

        return removeToBeRemovedMsg;
    }
    
    public static RemoveChatGroupMemberMessage createForToBeRemoved( 
            String topic, String removerUid, String toBeRemovedUid, String toBeRemovedName) {
        
        RemoveChatGroupMemberMessage removeToBeRemovedMsg = new RemoveChatGroupMemberMessage(topic, removerUid, toBeRemovedUid, toBeRemovedName);
        
        Set<String> receivers = new HashSet<String>();
        receivers.add(toBeRemovedUid);
        // Example: removing uid "u2" from topic "t" gives Destination("t", {"u2"}), so only that
        // member is addressed.
        Destination pushDestination = new Destination(topic, receivers); 
        
        removeToBeRemovedMsg.destination = pushDestination;
        
        removeToBeRemovedMsg.initial();
        
        return removeToBeRemovedMsg;
    }
    
    @JsonCreator
    public RemoveChatGroupMemberMessage(
            @JsonProperty("topic") String topic, 
            @JsonProperty("removerUid") String removerUid, 
            @JsonProperty("toBeRemovedUid") String toBeRemovedUid, 
            @JsonProperty("toBeRemovedName") String toBeRemovedName) {
        this.topic = topic;
        this.removerUid = removerUid;
        this.toBeRemovedUid = toBeRemovedUid;
        this.toBeRemovedName = toBeRemovedName;
    }
    


    @Override
    public Destination createDestination() {
        // Returns the value a factory stored; it stays null for an object built straight from the
        // constructor.
        return this.destination;
    }

    
    @Override
    public boolean isCopyable() {
        return false;
    }

    @Override
    public boolean requirePush() {
        return true;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    
    @Override
    public MessageItemViewType getItemViewType(String myUid) {
        return MessageItemViewType.REMOVE_CHAT_GROUP_MEMBER;
    }

    @Override
    public String getNotificationMsg(Context context, String... params) {
        // The resource format string is filled positionally from params; the cast makes
        // String.format take params as its varargs array rather than as one argument.
        return String.format(context.getString(R.string.msg_remove_chat_group_member_with_group_name), 
                             (Object[])params);
    }
    
    @JsonProperty
    public String getTopic() {
        return topic;
    }

    @JsonProperty
    public String getRemoverUid() {
        return removerUid;
    }
    
    @JsonProperty
    public String getToBeRemovedUid() {
        return toBeRemovedUid;
    }

    @JsonProperty
    public String getToBeRemovedName() {
        return toBeRemovedName;
    }

    @Override
    public String getBackupMessage(Context context) {
        // The removed member's name is HTML-escaped before formatting, so any markup in a name
        // stays literal text inside the italic span.
        return "<span class=\"italic-font\">" + String.format(context.getString(R.string.export_msg_remove_chat_group_member), StringEscapeUtils.escapeHtml4(this.getToBeRemovedName())) + "</span>";
    }
}
