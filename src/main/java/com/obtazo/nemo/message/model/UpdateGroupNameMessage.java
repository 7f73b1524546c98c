/*
 * Models a chat-group event announcing that the group was renamed, holding the group topic and the
 * new name. Senders build it through createBySender, and Jackson rebuilds it from the "topic" and
 * "name" properties through the private creator. It is never hidden and cannot be copied. Its
 * notification and backup text come from string resources rather than from the new name.
 */
package com.obtazo.nemo.message.model;

import android.content.Context;

import com.obtazo.nemo.R;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use=JsonTypeInfo.Id.NAME)
public class UpdateGroupNameMessage extends DomainMessage {

	private static final long serialVersionUID = -6695961393568394215L;
	
	public static UpdateGroupNameMessage createBySender(String topic, String name) {
		UpdateGroupNameMessage msg = new UpdateGroupNameMessage(topic, name);
		msg.initial();
		return msg;
	}
	
	private final String topic;
	private final String name;
	
	@JsonCreator
	private UpdateGroupNameMessage(
			@JsonProperty("topic") String topic,
			@JsonProperty("name") String name) {
		super();
		this.topic = topic;
		this.name = name;
	}

	@Override
	public MessageItemViewType getItemViewType(String senderUid) {
		return MessageItemViewType.UPDATE_CHAT_GROUP_NAME;
	}

	@JsonProperty
	public String getName() {
		return name;
	}

	@Override
	public String getNotificationMsg(Context ctx, String... senderName) {
		// The Object[] cast spreads the sender names across the resource's placeholders rather
		// than passing the array as one value.
		return String.format(ctx.getText(R.string.msg_update_chat_group_name).toString(), (Object[]) senderName);
	}

	@JsonProperty
	public String getTopic() {
		return topic;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public boolean isCopyable() {
		return false;
	}

	@Override
	public String getBackupMessage(Context ctx) {
		return "<span class=\"italic-font\">" + ctx.getString(R.string.export_msg_update_group_name) + "</span>";
	}

}
