/*
 * Invitation message that gets no list row (view type IGNORE, hidden), cannot be copied, asks for
 * a push, and builds its notification by formatting a localized template with the caller's
 * arguments.
 */
package com.obtazo.nemo.message.model;

import android.content.Context;

import com.obtazo.nemo.R;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.annotate.JsonTypeInfo.Id;

@JsonTypeInfo(use=Id.NAME)
public class InviteFriendMessage extends DomainMessage {

	private static final long serialVersionUID = 787402548974595083L;

	/**
	 * No-argument creator: the message has no fields of its own, so the JSON needs only its type
	 * name.
	 */
	@JsonCreator
	public InviteFriendMessage() {
	}

	@Override
	public MessageItemViewType getItemViewType(String uid) {
		return MessageItemViewType.IGNORE;
	}

	@Override
	public String getNotificationMsg(Context context, String... args) {
		return String.format(context.getString(R.string.receive_invite_friend_message), (Object[]) args);
	}

	@Override
	public boolean requirePush() {
		return true;
	}

	@Override
	public boolean isCopyable() {
		return false;
	}


	@Override
	public boolean isHidden() {
		return true;
	}
}
