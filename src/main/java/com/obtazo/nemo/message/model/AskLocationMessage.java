/*
 * Request asking the other party for their location. It is laid out as a self or other item
 * depending on who is viewing it. Outgoing instances come from createBySender, which runs
 * initial(), while Jackson builds instances through the private no-argument constructor.
 */
package com.obtazo.nemo.message.model;

import android.content.Context;

import com.obtazo.nemo.R;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class AskLocationMessage extends AskMessage {

	private static final long serialVersionUID = -7445225743762796365L;

	public static AskLocationMessage createBySender() {
		AskLocationMessage askMessage = new AskLocationMessage();
		askMessage.initial();
		return askMessage;
	}
	
	@JsonCreator
	private AskLocationMessage() {
		super();
	}
	
	@Override
	public String getBackupMessage(Context context) {
		return "";
	}

	@Override
	public MessageItemViewType getItemViewType(String senderUid) {
		// The SELF layout is chosen when isSender accepts the given uid as this message's sender;
		// every other viewer gets the OTHER layout.
		return isSender(senderUid) ? MessageItemViewType.ASK_LOCATION_SELF : MessageItemViewType.ASK_LOCATION_OTHER;
	}

	@Override
	public String getNotificationMsg(Context context, String... params) {
		return String.format(context.getText(R.string.last_ask_location_msg).toString(), params);
	}

	@Override
	public boolean isCopyable() {
		return false;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public boolean requirePush() {
		return true;
	}

	@Override
	public String toString() {
		return "AskLocationMessage";
	}


}
