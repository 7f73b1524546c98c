/*
 * Base for every chat message type. It holds MessageInfo (id, topic, create time, sender) and also
 * local state that lives only on the device: read count, read mark, receive time and send state.
 * fromCursor and createContentValues map a message to and from one row, using the MESSAGES
 * columns, and a MessageProcessor encodes or decodes the subclass-specific content. MessageInfo
 * must be set before the id, topic, sender or persistence methods are used, and equality depends
 * on MessageInfo alone.
 */
package com.obtazo.nemo.message.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.obtazo.nemo.endpoint.frame.Destination;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.util.DesignContract;

import java.util.Date;

public abstract class DomainMessage implements IDomainMessage {
	private static final long serialVersionUID = -298679317684706827L;

	public static final String TABLE_NAME = "MESSAGES";
	public static final String ARCHIVED_TABLE_NAME = "ARCHIVED_MESSAGES";

	public static final String _ID = "MSG_ID";

	public static final String COLUMN_NAME_CHAT_GROUP_TOPIC = "MSG_CHAT_GROUP_TOPIC";
	public static final String COLUMN_NAME_CONTENT = "MSG_CONTENT";
	public static final String COLUMN_NAME_CREATE_TIME = "MSG_CREATE_TIME";
	public static final String COLUMN_NAME_RECEIVE_TIME = "MSG_RECEIVE_TIME";
	public static final String COLUMN_NAME_TYPE = "MSG_TYPE";
	public static final String COLUMN_NAME_SENDER_UID = "MSG_SENDER_UID";
	public static final String COLUMN_NAME_READ_COUNT = "MSG_READ_COUNT";
	public static final String COLUMN_NAME_READED_MARK = "MSG_READED_MARK";
	public static final String COLUMN_NAME_SEND_STATE = "MSG_SEND_STATE";

	/**
	 * Column order matches the columns that fromCursor reads, although each column is looked up by
	 * name, so the order is not relied on.
	 */
	public static final String PROJECTION[] = new String[] { _ID, COLUMN_NAME_CHAT_GROUP_TOPIC, COLUMN_NAME_CONTENT, COLUMN_NAME_CREATE_TIME,
			COLUMN_NAME_RECEIVE_TIME, COLUMN_NAME_TYPE, COLUMN_NAME_SENDER_UID, COLUMN_NAME_READ_COUNT, COLUMN_NAME_READED_MARK, COLUMN_NAME_SEND_STATE };

	/**
	 * MessageProcessor decodes the content column and attaches the shared info. The local-only
	 * fields are then copied in from their own columns, since the encoded content does not carry
	 * them. A stored read mark counts as true for any value above 0.
	 */
	public static DomainMessage fromCursor(Cursor cursor, MessageProcessor messageProcessor) {
		String uid = cursor.getString(cursor.getColumnIndexOrThrow(_ID));
		String topic = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_CHAT_GROUP_TOPIC));
		Date createTime = new Date(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_NAME_CREATE_TIME)));
		String senderUid = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_SENDER_UID));

		MessageInfo info = new MessageInfo(uid, topic, createTime, senderUid);
		String content = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_CONTENT));
		DomainMessage message = messageProcessor.decode(content, info);
		message.setReadCount(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_NAME_READ_COUNT)));
		message.setReceiveTime(new Date(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_NAME_RECEIVE_TIME))));
		message.setReadMark(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_NAME_READED_MARK)) > 0);
		message.setSendState(SendState.fromValue(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_NAME_SEND_STATE))));
		return message;
	}

	protected MessageInfo messageInfo;
	private int readCount;
	private boolean readMark;
	private Date receiveTime;
	private SendState sendState;

	/**
	 * Besides MessageInfo, it needs receiveTime and sendState to be non-null, or it throws.
	 * Messages from createBySender meet this through initial(). The type column gets the
	 * subclass's simple name.
	 */
	public ContentValues createContentValues(MessageProcessor messageProcessor) {
		DesignContract.preCondition(messageInfo != null, "must set MessageInfo before using domain message");
		ContentValues contentValues = messageInfo.createContentValues();
		contentValues.put(COLUMN_NAME_CONTENT, messageProcessor.encode(this));
		contentValues.put(COLUMN_NAME_READ_COUNT, readCount);
		contentValues.put(COLUMN_NAME_RECEIVE_TIME, receiveTime.getTime());
		contentValues.put(COLUMN_NAME_TYPE, getMessageType());
		contentValues.put(COLUMN_NAME_READED_MARK, readMark);
		contentValues.put(COLUMN_NAME_SEND_STATE, sendState.value);
		return contentValues;
	}

	/**
	 * A null receiver set addresses the whole chat group; DeleteMessage overrides this to target
	 * one receiver.
	 */
	@Override
	public Destination createDestination() {
		return new Destination(this.getChatGroupTopic(), null);
	}

	/**
	 * Two messages of the same concrete class are equal when their MessageInfo is equal, whatever
	 * their read or send state. Two messages that both lack MessageInfo are equal. The method is
	 * final so that subclasses keep this rule, in step with hashCode.
	 */
	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		DomainMessage other = (DomainMessage) obj;
		if (messageInfo == null) {
			if (other.messageInfo != null) {
				return false;
			}
		} else if (!messageInfo.equals(other.messageInfo)) {
			return false;
		}
		return true;
	}

	@Override
	public String getBackupMessage(Context context) {
		return "";
	}

	@Override
	public String getChatGroupTopic() {
		DesignContract.preCondition(messageInfo != null, "must set MessageInfo before using domain message");
		return messageInfo.getChatGroupTopic();
	}

	/**
	 * Unlike its neighbours, it has no precondition and throws a NullPointerException when
	 * MessageInfo is missing.
	 */
	@Override
	public Date getCreateTime() {
		return messageInfo.getCreateTime();
	}

	@Override
	public String getMessageId() {
		DesignContract.preCondition(messageInfo != null, "must set MessageInfo before using domain message");
		return messageInfo.getId();
	}

	String getMessageType() {
		return getClass().getSimpleName();
	}

	@Override
	public String getNotificationMsg(Context context, String... args) {
		return "";
	}

	@Override
	public long getReadCount() {
		return readCount;
	}

	public Date getReceiveTime() {
		DesignContract.preCondition(messageInfo != null, "must set MessageInfo before using domain message");
		return receiveTime;
	}

	@Override
	public String getSenderId() {
		DesignContract.preCondition(messageInfo != null, "must set MessageInfo before using domain message");
		return messageInfo.getSenderId();
	}

	public SendState getSendState() {
		return sendState;
	}

	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((messageInfo == null) ? 0 : messageInfo.hashCode());
		return result;
	}

	/**
	 * Sets the default state of a newly created outgoing message: already read, in SEND state,
	 * received now.
	 */
	public void initial() {
		setReadMark(true);
		setSendState(DomainMessage.SendState.SEND);
		setReceiveTime(new Date());
	}

	@Override
	public boolean isPastableToBoard() {
		return false;
	}

	public boolean isReadMark() {
		return readMark;
	}

	public boolean isSameChatGroup(ChatGroup chatGroup) {
		return messageInfo.getChatGroupTopic().equals(chatGroup.getTopic());
	}

	@Override
	public boolean isSender(String senderId) {
		return messageInfo.isSender(senderId);
	}

	@Override
	public boolean isSendFailed() {
		return sendState == SendState.FAILED;
	}

	@Override
	public boolean isSystemAck() {
		return sendState == SendState.SUCCESS;
	}

	@Override
	public void markReceived(Date receiveTime) {
		setSendState(SendState.SEND);
		setReceiveTime(receiveTime);
	}

	@Override
	public boolean requirePush() {
		return false;
	}

	/**
	 * Keeps the id, topic and sender but replaces the create time with now, and resets the receive
	 * time and SEND state. Since equality uses the whole MessageInfo, the resent message is no
	 * longer equal to the one before.
	 */
	public void resend(Date now) {
		messageInfo = new MessageInfo(getMessageId(), getChatGroupTopic(), now, getSenderId());
		receiveTime = now;
		sendState = SendState.SEND;
	}

	public void setMessageInfo(MessageInfo messageInfo) {
		this.messageInfo = messageInfo;
	}

	public void setReadCount(int readCount) {
		this.readCount = readCount;
	}

	public void setReadMark(boolean readMark) {
		this.readMark = readMark;
	}

	public void setReceiveTime(Date receiveTime) {
		this.receiveTime = receiveTime;
	}

	public void setSendState(SendState sendState) {
		this.sendState = sendState;
	}

	public static enum SendState {
		SEND(0), FAILED(2), SUCCESS(3);

		/**
		 * Any unknown stored value, such as 1, is read as SUCCESS.
		 */
		public final static SendState fromValue(int value) {
			SendState sendState;
			switch (value) {
			case 0:
				sendState = SEND;
				break;
			case 2:
				sendState = FAILED;
				break;
			case 3:
				sendState = SUCCESS;
				break;
			default:
				sendState = SUCCESS;
			}
			return sendState;
		}

		public final int value;

		SendState(int value) {
			this.value = value;
		}
	}

}
