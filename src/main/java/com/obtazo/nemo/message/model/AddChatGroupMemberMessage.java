/*
 * Event message recording that a friend was added to a chat group; it carries the group topic and
 * the friend's uid. Outgoing messages come from createBySender, which calls initial() on the new
 * instance. The private constructor is the Jackson creator, so instances read back from JSON do
 * not go through that step.
 */
package com.obtazo.nemo.message.model;

import android.content.Context;

import com.obtazo.nemo.R;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class AddChatGroupMemberMessage extends DomainMessage {

	private static final long serialVersionUID = -6695961393568394215L;
	
	public static AddChatGroupMemberMessage createBySender(String topic, String friendUid) {
		AddChatGroupMemberMessage msg = new AddChatGroupMemberMessage(topic, friendUid);
		msg.initial();
		return msg;
	}
	
	private final String topic;
	
	private final String friendUid;
	
	@JsonCreator
	private AddChatGroupMemberMessage(@JsonProperty("topic") String topic, @JsonProperty("friendUid") String friendUid) {
		this.topic = topic;
		this.friendUid = friendUid;
	}
	
	@Override
	public String getBackupMessage(Context context) {
		// Backup export wraps the localized text in an italic span, so the result is an HTML
		// fragment, not plain text.
		return "<span class=\"italic-font\">" + context.getString(R.string.export_msg_add_chat_group_member) + "</span>";
	}

	@JsonProperty
	public String getFriendUid() {
		return friendUid;
	}

	@Override
	public MessageItemViewType getItemViewType(String senderUid) {
		return MessageItemViewType.ADD_CHAT_GROUP_MEMBER;
	}

	@Override
	public String getNotificationMsg(Context context, String... params) {
		// params fill the placeholders of the localized string in order; if there are fewer
		// arguments than placeholders, String.format throws.
		return String.format(context.getString(R.string.msg_add_chat_group_member_with_group_name), params);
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
