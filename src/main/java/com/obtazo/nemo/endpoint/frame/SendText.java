/*
 * Immutable outgoing frame carrying a message id, a Destination, a text payload and a requirePush
 * flag. Jackson builds it through the annotated constructor and reads it back through the getters,
 * with isRequirePush exposed as requirePush. SendError embeds it whole, so these equals and
 * hashCode, which cover all four fields, also decide SendError equality.
 */
package com.obtazo.nemo.endpoint.frame;

import com.obtazo.util.DesignContract;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use=JsonTypeInfo.Id.NAME)
public final class SendText implements IEpFrame 
{
	
	private static final long serialVersionUID = 7655152260149854333L;
	private final String messageId;
	private final Destination destination;
	private final String data;
	private final boolean requirePush;
    
    /**
     * destination and messageId are required through DesignContract.preCondition; data may be
     * null.
     */
    @JsonCreator
	public SendText(@JsonProperty("messageId") String messageId, 
					@JsonProperty("destination") Destination destination, 
					@JsonProperty("data") String data,
					@JsonProperty("requirePush") boolean requirePush) 
	{
		DesignContract.preCondition(destination != null, "destination should not be null");
		DesignContract.preCondition(messageId != null, "messageId should not be null");
		this.messageId = messageId;
		this.destination = destination;
		this.data = data;
		this.requirePush = requirePush;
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
		
		SendText other = (SendText) obj;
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
		// Reached only after data, destination and messageId match, so the push flag alone decides
		// the result.
		if (this.requirePush != other.requirePush) {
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

	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.data == null) ? 0 : this.data.hashCode());
		result = prime * result + ((this.destination == null) ? 0 : this.destination.hashCode());
		result = prime * result + ((this.messageId != null) ? this.messageId.hashCode() : 0);
		// Adds the Boolean.hashCode constants, 1231 for true and 1237 for false, so two frames
		// differing only in requirePush always get hashes 6 apart.
		result = prime * result + (this.requirePush ? 1231 : 1237);
		return result;
	}

	public boolean isRequirePush() {
		return this.requirePush;
	}

	@Override
	public String toString() {
		return "SendText [data=" + this.data + ", destination=" + this.destination + ", messageId=" + this.messageId + ", requirePush="
				+ this.requirePush + "]";
	}

}
