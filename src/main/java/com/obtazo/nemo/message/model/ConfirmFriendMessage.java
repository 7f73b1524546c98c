/*
 * Hidden event message, always pushed, confirming a friend invite; it carries one flag saying
 * whether the confirmed party is a broadcaster. Its notification uses the same invite-confirmation
 * string as the one-way friend message, filled from params. The constructor is public and is also
 * the Jackson creator, and no initial() call happens in this class.
 */
package com.obtazo.nemo.message.model;

import android.content.Context;

import com.obtazo.nemo.R;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class ConfirmFriendMessage extends DomainMessage {

	private static final long serialVersionUID = 787402548974595083L;
	
	private final boolean broadcaster;

	@JsonCreator
	public ConfirmFriendMessage(@JsonProperty("broadcaster") boolean broadcaster) {
		this.broadcaster = broadcaster;
	}
	
	@Override
	public MessageItemViewType getItemViewType(String senderUid) {
		return MessageItemViewType.IGNORE;
	}
	
	@Override
	public String getNotificationMsg(Context context, String... params) {
		return String.format(context.getString(R.string.confirm_invite_confirm_success), params);
	}

	public boolean isBroadcaster() {
		return broadcaster;
	}

	@Override
	public boolean isCopyable() {
		return false;
	}

	@Override
	public boolean isHidden() {
		return true;
	}
	
	@Override
	public boolean requirePush() {
		return true;
	}

	@Override
	public String toString() {
		return "ConfirmFriendMessage [broadcaster=" + broadcaster + "]";
	}

}
