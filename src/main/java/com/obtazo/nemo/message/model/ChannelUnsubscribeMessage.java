/*
 * Hidden event message, always pushed, saying that a subscriber left a broadcaster's channel; it
 * carries only the broadcaster's uid. It renders with the IGNORE view type, and its notification
 * formats the unsubscription title with params. Its creator is public and it has no
 * createBySender, so nothing in this class calls initial().
 */
package com.obtazo.nemo.message.model;

import android.content.Context;

import com.obtazo.nemo.R;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class ChannelUnsubscribeMessage extends DomainMessage {

	private static final long serialVersionUID = 5694676984506451989L;
	
	private final String broadcasterUid;

	@JsonCreator
	public ChannelUnsubscribeMessage(@JsonProperty("broadcasterUid") String broadcasterUid) {
		this.broadcasterUid = broadcasterUid;
	}
	
	@JsonProperty
	public String getBroadcasterUid() {
		return broadcasterUid;
	}

	@Override
	public MessageItemViewType getItemViewType(String senderUid) {
		return MessageItemViewType.IGNORE;
	}

	@Override
	public String getNotificationMsg(Context context, String... params) {
		return String.format(context.getString(R.string.confirm_channel_unsubscription_title), params);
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

	@Override
	public boolean requirePush() {
		return true;
	}

}
