/*
 * Visible event message marking that a chat group was created, carrying the group topic.
 * createBySender runs initial() on a new outgoing message, while Jackson uses the private
 * constructor.
 */
package com.obtazo.nemo.message.model;

import android.content.Context;

import com.obtazo.nemo.R;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class CreateChatGroupMessage extends DomainMessage {

	private static final long serialVersionUID = -6695961393568394215L;
	
	public static CreateChatGroupMessage createBySender(String topic) {
		CreateChatGroupMessage msg = new CreateChatGroupMessage(topic);
		msg.initial();
		return msg;
	}
	
	private final String topic;
	
	@JsonCreator
	private CreateChatGroupMessage(@JsonProperty("topic") String topic) {
		this.topic = topic;
	}
	
	@Override
	public String getBackupMessage(Context context) {
		// Backup output is an HTML fragment, with the localized text wrapped in an italic span.
		return "<span class=\"italic-font\">" + context.getString(R.string.export_msg_create_chat_group) + "</span>";
	}
	
	@Override
	public MessageItemViewType getItemViewType(String senderUid) {
		return MessageItemViewType.CREATE_CHAT_GROUP;
	}
	
	@Override
	public String getNotificationMsg(Context context, String... params) {
		// params fill the placeholders of the localized group-name string in order.
		return String.format(context.getString(R.string.msg_create_chat_group_with_group_name), params);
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
		return false;
	}
	

}
