/*
 * Hidden event message recording that a chat group's ownership passed from one member to another;
 * it identifies the group by topic and carries both owners' uids. It is never shown as a chat item
 * and has empty backup and notification text. isUnknownHidden is written as a JSON property that
 * is always true. createBySender runs initial() for outgoing messages, and Jackson builds
 * instances through the private constructor.
 */
package com.obtazo.nemo.message.model;

import android.content.Context;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class ChangeChatGroupOwnerMessage extends DomainMessage {

	private static final long serialVersionUID = 5811945861075218337L;
	
	public static ChangeChatGroupOwnerMessage createBySender(String topic, String nextOwnerUid, String previousOwnerUid) {
		ChangeChatGroupOwnerMessage msg = new ChangeChatGroupOwnerMessage(topic, nextOwnerUid, previousOwnerUid);
		msg.initial();
		return msg;
	}
	
	private final String topic;
	
	private final String previousOwnerUid;
	
	private final String nextOwnerUid;
	
	@JsonCreator
	private ChangeChatGroupOwnerMessage(@JsonProperty("topic") String topic,
			@JsonProperty("nextOwnerUid") String nextOwnerUid,
			@JsonProperty("previousOwnerUid") String previousOwnerUid) {
		this.topic = topic;
		this.previousOwnerUid = previousOwnerUid;
		this.nextOwnerUid = nextOwnerUid;
	}

	@Override
	public String getBackupMessage(Context context) {
		return "";
	}
	
	@Override
	public MessageItemViewType getItemViewType(String senderUid) {
		return MessageItemViewType.IGNORE;
	}

	@JsonProperty
	public String getNextOwnerUid() {
		return nextOwnerUid;
	}
	
	@Override
	public String getNotificationMsg(Context context, String... params) {
		return "";
	}
	
	@JsonProperty
	public String getPreviousOwnerUid() {
		return previousOwnerUid;
	}

	@JsonProperty
	public String getTopic() {
		return topic;
	}

	@Override
	public boolean isCopyable() {
		return false;
	}

	@Override
	public boolean isHidden() {
		return true;
	}
	
	@JsonProperty
	public boolean isUnknownHidden() {
		return true;
	}

}
