/*
 * Describes what every chat message exposes: its identity (id, topic, sender, create time), how it
 * is routed, shown, exported and notified, and its send state. It extends Serializable, so message
 * objects can be serialized. DomainMessage provides the shared behaviour and its subclasses fill
 * in the rest.
 */
package com.obtazo.nemo.message.model;

import android.content.Context;

import com.obtazo.nemo.endpoint.frame.Destination;

import java.io.Serializable;
import java.util.Date;

public interface IDomainMessage extends Serializable {
	Destination createDestination();

	String getBackupMessage(Context context);

	String getChatGroupTopic();

	Date getCreateTime();

	MessageItemViewType getItemViewType(String loginedUid);

	String getMessageId();

	String getNotificationMsg(Context context, String... args);

	long getReadCount();

	String getSenderId();

	boolean isCopyable();

	boolean isHidden();

	boolean isPastableToBoard();

	boolean isSendFailed();

	boolean isSender(String loginedUid);

	boolean isSystemAck();

	void markReceived(Date receiveTime);

	boolean requirePush();

}
