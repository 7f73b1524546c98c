/*
 * Hidden event message with no payload, kept out of the chat list through the IGNORE view type and
 * isHidden. Its notification reuses the invite-confirmation string filled from params, and
 * isUnknownHidden is written out as a JSON property that is always true.
 */
package com.obtazo.nemo.message.model;

import android.content.Context;

import com.obtazo.nemo.R;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class BecomeOneWayFriendMessage extends DomainMessage {

	private static final long serialVersionUID = 5694676984506451989L;

	@JsonCreator
	public BecomeOneWayFriendMessage() {
	}
	
	@Override
	public MessageItemViewType getItemViewType(String senderUid) {
		return MessageItemViewType.IGNORE;
	}
	
	@Override
	public String getNotificationMsg(Context context, String... params) {
		return String.format(context.getString(R.string.confirm_invite_confirm_success), params);
	}

	@Override
	public boolean isCopyable() {
		return false;
	}
	
	@Override
	public boolean isHidden() {
		return true;
	}

	@JsonProperty
	public boolean isUnknownHidden() {
		return true;
	}

}
