/*
 * Notice that a member left a chat group, identified by the group topic. Senders build it with
 * createBySender, and Jackson restores it through the private creator, which sets only the topic.
 * Every viewer sees it as a LEAVE_CHAT_GROUP row, it cannot be copied, and its export is an italic
 * HTML span.
 */
package com.obtazo.nemo.message.model;

import android.content.Context;

import com.obtazo.nemo.R;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.annotate.JsonTypeInfo.Id;

@JsonTypeInfo(use=Id.NAME)
public class LeaveChatGroupMessage extends DomainMessage {

	private static final long serialVersionUID = 186158624024465411L;
	private final String topic;

	public static LeaveChatGroupMessage createBySender(String topic) {
		LeaveChatGroupMessage message = new LeaveChatGroupMessage(topic);
		// Only the sender path calls initial(); decoded instances instead receive their
		// MessageInfo from the mapper.
		message.initial();
		return message;
	}

	@JsonCreator
	private LeaveChatGroupMessage(@JsonProperty("topic") final String topic) {
		this.topic = topic;
	}

	@Override
	public MessageItemViewType getItemViewType(final String uid) {
		return MessageItemViewType.LEAVE_CHAT_GROUP;
	}

	@Override
	public String getNotificationMsg(Context context, String... args) {
		return String.format(context.getString(R.string.msg_leave_chat_group_with_group_name), (Object[]) args);
	}

	@Override
	public boolean isCopyable() {
		return false;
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
	public String getBackupMessage(Context context) {
		return "<span class=\"italic-font\">" + context.getString(R.string.export_msg_leave_chat_group) + "</span>";
	}

}
