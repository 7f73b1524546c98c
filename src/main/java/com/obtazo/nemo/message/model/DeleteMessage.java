/*
 * A hidden control message that asks the receiver to delete one earlier message, which
 * targetMessageId identifies. createDestination sends it only to targetReceiverUid within the
 * message's chat group topic, instead of to the whole group as the base class does, and it gets
 * the IGNORE view type, so it is never drawn as a chat item.
 */
package com.obtazo.nemo.message.model;

import com.obtazo.nemo.endpoint.frame.Destination;

import java.util.HashSet;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class DeleteMessage extends DomainMessage {

	private static final long serialVersionUID = 6804940248809481438L;

	private final String targetMessageId;
	private final String targetReceiverUid;

	@JsonCreator
	public DeleteMessage(@JsonProperty("targetMessageId") String targetMessageId, @JsonProperty("targetReceiverUid") String targetReceiverUid) {
		this.targetMessageId = targetMessageId;
		this.targetReceiverUid = targetReceiverUid;
	}

	/**
	 * The set holds exactly one receiver. Calling getChatGroupTopic fails its precondition unless
	 * MessageInfo has been set.
	 */
	@Override
	public Destination createDestination() {
		Set<String> receiverUids = new HashSet<String>();
		receiverUids.add(targetReceiverUid);
		return new Destination(this.getChatGroupTopic(), receiverUids);
	}

	@Override
	public MessageItemViewType getItemViewType(String loginedUid) {
		return MessageItemViewType.IGNORE;
	}

	@JsonProperty
	public String getTargetMessageId() {
		return targetMessageId;
	}

	@JsonProperty
	public String getTargetReceiverUid() {
		return targetReceiverUid;
	}

	@Override
	public boolean isCopyable() {
		return false;
	}

	@Override
	public boolean isHidden() {
		return true;
	}

	/**
	 * Serialized as a fixed true value; it has no matching constructor parameter, so it is written
	 * out but not read back in.
	 */
	@JsonProperty
	public boolean isUnknownHidden() {
		return true;
	}

	@Override
	public boolean requirePush() {
		return false;
	}

}
