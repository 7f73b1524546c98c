/*
 * Immutable frame carrying a text payload addressed by topic, with the sender id, message id and
 * send time. Jackson builds it through the annotated constructor and reads it back through the
 * getters. The @JsonTypeInfo NAME setting makes Jackson tag and select it by its class name.
 * Equality and hashing cover all five fields, so two frames that differ only in send time are
 * distinct.
 */
package com.obtazo.nemo.endpoint.frame;

import com.obtazo.util.DesignContract;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use=JsonTypeInfo.Id.NAME)
public final class ReceiveLiteText implements IEpFrame 
{

	/**
	 * Stream id for Java serialization of this frame type; changing it stops instances written
	 * with the old value from being read back.
	 */
	private static final long serialVersionUID = 5170562174972579426L;
	
	private final String data;
	private final String topic;
	private final String messageId;
	private final String senderUid;
	private final long sendTime;
	
	/**
	 * senderUid, topic and messageId are required through DesignContract.preCondition; data is not
	 * checked and may be null, which equals, hashCode and toString all tolerate.
	 */
	@JsonCreator
	public ReceiveLiteText(@JsonProperty("senderUid") String senderUid,
						   @JsonProperty("messageId") String messageId,
					       @JsonProperty("topic") String topic,
					       @JsonProperty("data") String data,
					       @JsonProperty("sendTime") long sendTime) 
	{
		DesignContract.preCondition(senderUid != null, "senderUid should not be null");
		DesignContract.preCondition(topic != null, "topic should not be null");
		DesignContract.preCondition(messageId != null, "messageId should not be null");
		this.sendTime = sendTime;
		this.messageId = messageId;
		this.topic = topic;
		this.senderUid = senderUid;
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
		
		if (getClass() != obj.getClass()) {
			return false;
		}
		
		ReceiveLiteText other = (ReceiveLiteText) obj;
		if (this.data == null) {
			if (other.data != null) {
				return false;
			}
		} else if (!this.data.equals(other.data)) {
			return false;
		}
		if (this.messageId == null) {
			if (other.messageId != null) {
				return false;
			}
		} else if (!this.messageId.equals(other.messageId)) {
			return false;
		}
		// A send-time mismatch alone makes the result false; otherwise senderUid and topic decide
		// it, so every field must match.
		if (this.sendTime != other.sendTime) {
			eq = false;
		}
		else {
			if (this.senderUid == null) {
				if (other.senderUid != null) {
					return false;
				}
			} else if (!this.senderUid.equals(other.senderUid)) {
				return false;
			}
			if (this.topic == null) {
				if (other.topic != null) {
					eq = false;
				}
			} else if (!this.topic.equals(other.topic)) {
				eq = false;
			}
		}	

		return eq;
	}

	public String getData() {
		return this.data;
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

	public String getTopic() {
		return this.topic;
	}

	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.data == null) ? 0 : this.data.hashCode());
		result = prime * result + ((this.messageId == null) ? 0 : this.messageId.hashCode());
		// Folds the 64-bit time into an int: sendTime 4294967301 (high word 1, low word 5) gives 5
		// XOR 1 = 4.
		result = prime * result + (int) (this.sendTime ^ (this.sendTime >>> 32));
		result = prime * result + ((this.senderUid == null) ? 0 : this.senderUid.hashCode());
		result = prime * result + ((this.topic == null) ? 0 : this.topic.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "ReceiveLiteText [data=" + this.data + ", topic=" + this.topic + ", messageId=" + this.messageId
				+ ", senderUid=" + this.senderUid + ", sendTime=" + this.sendTime + "]";
	}

}
