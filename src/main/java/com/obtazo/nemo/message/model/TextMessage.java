/*
 * Models a plain text chat message that is copyable and is pushed to its receivers. createBySender
 * wraps the content and calls initial(); Jackson builds instances through the same private
 * constructor, which rejects null content. The view type depends on whether the given uid is the
 * sender.
 */
package com.obtazo.nemo.message.model;

import android.content.Context;

import com.obtazo.util.DesignContract;

import org.apache.commons.lang3.StringEscapeUtils;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use=JsonTypeInfo.Id.NAME)
public class TextMessage extends DomainMessage {

    private static final long serialVersionUID = -7234439519810623892L;

    
    public static TextMessage createBySender(String content) {
        TextMessage textMessage = new TextMessage(content);
        textMessage.initial();
        return textMessage;
    }
    
    
    private final String content;

    @JsonCreator
    private TextMessage(@JsonProperty("content") String content) {
        DesignContract.preCondition(content != null, "content should not be null");
        this.content = content;
    }

    
    @Override
    public boolean isCopyable() {
        return true;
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
        return isSender(myUid) ? MessageItemViewType.TEXT_SELF : MessageItemViewType.TEXT_OTHER;
    }

    @Override
    public String getNotificationMsg(Context context, String... params) {
        // params[0] is prepended as a label, so callers must pass at least one param or this
        // throws; for example params {"X"} and content "hi" give "X : hi".
        return params[0] + " : " + this.getContent();
    }


    @Override
    public String toString() {
        return "TextMessage [content=" + content + "]";
    }


    @JsonProperty
    public String getContent() {
        return content;
    }

    @Override
    public String getBackupMessage(Context context) {
        // Escapes the raw content so markup shows literally in backups; unlike the other message
        // types, no italic span is added.
        return StringEscapeUtils.escapeHtml4(this.getContent());
    }

}
