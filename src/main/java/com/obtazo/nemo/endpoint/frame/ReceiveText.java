/*
 * Immutable frame for a received text addressed to a Destination, carrying sender id, message id,
 * payload, a push flag and send time. Jackson builds it through the annotated constructor and
 * writes it from the getters, with isRequirePush exposed as the requirePush property. equals and
 * hashCode cover all six fields. equalsWithoutSendTime applies the same comparisons minus the send
 * time, so it can match one message sent at different times.
 */
package com.obtazo.nemo.endpoint.frame;

import com.obtazo.util.DesignContract;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use=JsonTypeInfo.Id.NAME)
public final class ReceiveText implements IEpFrame 
{

	private static final long serialVersionUID = 7655152260149854333L;
	
	private final String data;
	private final Destination destination;
	private final String messageId;
	private final String senderUid;
	private final boolean requirePush;
	private final long sendTime;
	
	/**
	 * senderUid, destination and messageId are required through DesignContract.preCondition; data
	 * is left unchecked and may be null.
	 */
	@JsonCreator
	public ReceiveText(@JsonProperty("senderUid") String senderUid,
						   @JsonProperty("messageId") String messageId,
					       @JsonProperty("destination") Destination destination,
					       @JsonProperty("data") String data,
					       @JsonProperty("requirePush") boolean requirePush,
					       @JsonProperty("sendTime") long sendTime) 
	{
		DesignContract.preCondition(senderUid != null, "senderUid should not be null");
		DesignContract.preCondition(destination != null, "destination should not be null");
		DesignContract.preCondition(messageId != null, "messageId should not be null");
		this.sendTime = sendTime;
		this.requirePush = requirePush;
		this.messageId = messageId;
		this.senderUid = senderUid;
		this.destination = destination;
		this.data = data;
	}
	
	@Override
	public boolean equals(Object obj) 
	{
		boolean eq = true;
		
		if (this == obj)
			return true;
		
		if (obj == null) {
			return false;
		}
		
		// The class is final, so this check admits exactly ReceiveText instances.
		if ((obj instanceof ReceiveText) == false) {
			return false;
		}
		
		ReceiveText other = (ReceiveText) obj;
		if (this.data == null) {
			if (other.data != null) {
				return false;
			}
		} else if (!this.data.equals(other.data)) {
			return false;
		}
		if (this.destination == null) {
			if (other.destination != null) {
				return false;
			}
		} else if (!this.destination.equals(other.destination)) {
			return false;
		}
		if (this.messageId == null) {
			if (other.messageId != null) {
				return false;
			}
		} else if (!this.messageId.equals(other.messageId)) {
			return false;
		}
		// Once payload, destination and id match, the result is false at the first mismatch among
		// requirePush, sendTime and senderUid, and true if there is none.
		if (this.requirePush != other.requirePush) {
			eq = false;
		}
		else if (this.sendTime != other.sendTime) {
			eq = false;
		}
		else if (this.senderUid == null) {
			if (other.senderUid != null) {
				eq = false;
			}
		} else if (!this.senderUid.equals(other.senderUid)) {
			eq = false;
		}

		return eq;
	}

	/**
	 * Compares the same fields as equals except sendTime, so it returns true for frames that
	 * differ only in send time. hashCode still mixes in sendTime, so two frames equal here may
	 * hash differently; this check cannot stand in for equals as a hash-key test.
	 */
	public boolean equalsWithoutSendTime(ReceiveText other) 
	{
		boolean eq = true;
		
		if (this == other)
			return true;
		
		if (other == null) {
			return false;
		}
		
		if (this.data == null) {
			if (other.data != null) {
				return false;
			}
		} else if (!this.data.equals(other.data)) {
			return false;
		}
		if (this.destination == null) {
			if (other.destination != null) {
				return false;
			}
		} else if (!this.destination.equals(other.destination)) {
			return false;
		}
		if (this.messageId == null) {
			if (other.messageId != null) {
				return false;
			}
		} else if (!this.messageId.equals(other.messageId)) {
			return false;
		}
		if (this.requirePush != other.requirePush) {
			eq = false;
		}
		else if (this.senderUid == null) {
			if (other.senderUid != null) {
				eq = false;
			}
		} else if (!this.senderUid.equals(other.senderUid)) {
			eq = false;
		}

		return eq;
	}

	public String getData() {
		return this.data;
	}

	public Destination getDestination() {
		return this.destination;
	}

	public String getMessageId() {
		return this.messageId;
	}

	public String getSenderUid() {
		return this.senderUid;
	}

	public long getSendTime() {
		return this.sendTime;
	}

	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.data == null) ? 0 : this.data.hashCode());
		result = prime * result + ((this.destination == null) ? 0 : this.destination.hashCode());
		result = prime * result + ((this.messageId == null) ? 0 : this.messageId.hashCode());
		// Uses the same constants as Boolean.hashCode: true adds 1231 and false adds 1237, so the
		// flag always changes the hash.
		result = prime * result + (this.requirePush ? 1231 : 1237);
		// Folds the 64-bit time into an int: 4294967301 gives low word 5 XOR high word 1 = 4.
		result = prime * result + (int) (this.sendTime ^ (this.sendTime >>> 32));
		result = prime * result + ((this.senderUid != null) ? this.senderUid.hashCode() : 0);
		return result;
	}

	public boolean isRequirePush() {
		return this.requirePush;
	}

	@Override
	public String toString() {
		return "ReceiveText [data=" + this.data + ", destination=" + this.destination + ", messageId=" + this.messageId
				+ ", senderUid=" + this.senderUid + ", requirePush=" + this.requirePush + ", sendTime=" + this.sendTime + "]";
	}

}
