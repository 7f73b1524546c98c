/*
 * Holds an immutable, JSON-mapped message with body text, a notification string and an optional
 * link given as a label and a URL. The notification string is used as is for the backup,
 * last-message and push texts, with no trimming, so a null notification stays null or prints as
 * "null".
 */
package com.obtazo.nemo.message.model;

import android.content.Context;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class PubChannelMessage extends DomainMessage {

	private static final long serialVersionUID = -7829521655996039845L;

	private final String text;
	
	private final String notification;
	
	private final String linkText;
	private final String linkUrl;
	
	@JsonCreator
	public PubChannelMessage(
			@JsonProperty("text") String text,
			@JsonProperty("notification") String notification,
			@JsonProperty("linkText") String linkText, 
			@JsonProperty("linkUrl") String linkUrl) {
		this.text = text;
		this.notification = notification;
		this.linkText = linkText;
		this.linkUrl = linkUrl;
	}
	
	/**
	 * escapeHtml4 returns null for null, so a missing notification gives null here, where
	 * OpenApiAppMessage would give an empty string.
	 */
	@Override
	public String getBackupMessage(Context context) {
		return StringEscapeUtils.escapeHtml4(getNotification());
	}

	@Override
	public MessageItemViewType getItemViewType(String senderUid) {
		return isSender(senderUid) ? MessageItemViewType.PUB_CHANNEL_SELF : MessageItemViewType.PUB_CHANNEL_OTHER;
	}

	public String getLastMsgText(Context context, String... args) {
		return getNotification();
	}

	@JsonProperty
	public String getLinkText() {
		return linkText;
	}

	@JsonProperty
	public String getLinkUrl() {
		return linkUrl;
	}

	@JsonProperty
	public String getNotification() {
		return notification;
	}

	/**
	 * params must hold at least one element, since params[0] is read unchecked; with {"Ch"} and
	 * notification "hi" the result is "Ch : hi".
	 */
	@Override
	public String getNotificationMsg(Context context, String... params) {
		return params[0] + " : " + getNotification();
	}

	@JsonProperty
	public String getText() {
		return text;
	}
	
	/**
	 * Only the label decides; linkUrl is not checked.
	 */
	public boolean hasAppLink() {
    	return !StringUtils.isBlank(linkText);
	}
	
	@Override
	public boolean isCopyable() {
		return false;
	}
	
	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public boolean requirePush() {
		return true;
	}
	
	@Override
	public String toString() {
		return "PubChannelMessage [text=" + text + 
				", notification=" + notification + 
				", linkText=" + linkText + 
				", linkUrl=" + linkUrl +
				"]";
	}

}
