/*
 * Envelope of a message: id, chat group topic, creation time and sender uid, kept apart from the
 * JSON body. createMessageInfo makes a fresh one with a random UUID and the current time, while
 * the public constructor rebuilds one from received or stored values. Identity rests on id alone,
 * so two infos with the same id are equal even when their other fields differ.
 */
package com.obtazo.nemo.message.model;

import android.content.ContentValues;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public class MessageInfo implements Serializable {

	private static final long serialVersionUID = 5814561716049757265L;

	final String id;
	final String chatGroupTopic;
	final Date createTime;
	final String senderUid;

	public static MessageInfo createMessageInfo(final String chatGroupTopic, final String sender) {
		return new MessageInfo(UUID.randomUUID().toString(), chatGroupTopic, new Date(), sender);
	}

	public MessageInfo(final String id, final String chatGroupTopic, final Date createTime, final String senderUid) {
		this.id = id;
		this.chatGroupTopic = chatGroupTopic;
		this.createTime = createTime;
		this.senderUid = senderUid;
	}
	
	public ContentValues createContentValues() {
		ContentValues values = new ContentValues();
		values.put("MSG_ID", getId());
		values.put("MSG_CHAT_GROUP_TOPIC", getChatGroupTopic());
		// Time is stored as epoch milliseconds; a null createTime throws NullPointerException
		// here.
		values.put("MSG_CREATE_TIME", getCreateTime().getTime());
		values.put("MSG_SENDER_UID", getSenderId());

		return values;
	}

	@Override
	public final boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (getClass() != obj.getClass()) {
			return false;
		}
		MessageInfo other = (MessageInfo) obj;
		if (id == null) {
			if (other.id != null) {
				return false;
			}
		} else if (!id.equals(other.id)) {
			return false;
		}
		return true;
	}

	public String getChatGroupTopic() {
		return chatGroupTopic;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public String getId() {
		return id;
	}

	public String getSenderId() {
		return senderUid;
	}

	@Override
	public final int hashCode() {
		final int prime = 31;
		// Gives 31 plus the id's hash, or 31 for a null id, which matches equals comparing only
		// id.
		return prime + ((id == null) ? 0 : id.hashCode());
	}

	public boolean isSender(String uid) {
		// A null senderUid throws NullPointerException; a null uid argument just returns false.
		return senderUid.equals(uid);
	}

	public void setCreateTime(final Date createTime) {
		// Copies the time into the held Date rather than replacing it, because the field is final;
		// any other holder of that Date object sees the change.
		this.createTime.setTime(createTime.getTime());
	}
}
