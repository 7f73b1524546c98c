/*
 * Immutable outgoing frame carrying a message id, a Destination and a text payload, without the
 * push flag that SendText has. Jackson builds it through the annotated constructor and writes it
 * from the getters, tagging it by class name. equals and hashCode cover all three fields.
 */
package com.obtazo.nemo.endpoint.frame;

import com.obtazo.util.DesignContract;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use=JsonTypeInfo.Id.NAME)
public final class SendLiteText implements IEpFrame
{

	private static final long serialVersionUID = 180700466870715918L;
	
	private final String data;
	private final Destination destination;
	private final String messageId;
    
    /**
     * destination and messageId are required through DesignContract.preCondition; data is not
     * checked and may be null.
     */
    @JsonCreator
	public SendLiteText(@JsonProperty("messageId") String messageId, 
					@JsonProperty("destination") Destination destination, 
					@JsonProperty("data") String data) 
	{
		DesignContract.preCondition(destination != null, "destination should not be null");
		DesignContract.preCondition(messageId != null, "messageId should not be null");
		this.messageId = messageId;
		this.destination = destination;
		this.data = data;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		boolean eq = true;
		
		if (this == obj)
			return true;
		
		// null and objects of any other class give false; otherwise data, destination and
		// messageId are compared in that order, stopping at the first mismatch.
		if (obj == null) {
			eq = false;
		}
		else if (getClass() != obj.getClass()) {
			eq = false;
		}
		else {
		
			SendLiteText other = (SendLiteText) obj;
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
					eq = false;
				}
			} else if (!this.messageId.equals(other.messageId)) {
				eq = false;
			}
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
		// Null fields contribute 0, so a frame with null data hashes as 31 * (961 + destination
		// hash) + messageId hash.
		result = prime * result + ((this.messageId != null) ? this.messageId.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "SendLiteText [" + "data=" + this.data + ", destination=" + this.destination + ", messageId=" + this.messageId + "]";
	}

}
