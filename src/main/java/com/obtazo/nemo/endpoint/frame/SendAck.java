/*
 * Immutable acknowledgement frame that carries only the id of the acknowledged message, so
 * equality and hashing depend on that id alone.
 */
package com.obtazo.nemo.endpoint.frame;

import com.obtazo.util.DesignContract;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use=JsonTypeInfo.Id.NAME)
public final class SendAck implements IEpFrame
{	
	private static final long serialVersionUID = -6869643875234579044L;
	private final String messageId;
    
    /**
     * messageId is required through DesignContract.preCondition; as the only field, it fixes
     * equals, hashCode and toString.
     */
    @JsonCreator
	public SendAck(@JsonProperty("messageId") String messageId) 
	{
		DesignContract.preCondition(messageId != null, "messageId should not be null");
		this.messageId = messageId;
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
		
		SendAck other = (SendAck) obj;
		if (this.messageId == null) {
			if (other.messageId != null) {
				eq = false;
			}
		} else if (!this.messageId.equals(other.messageId)) {
			eq = false;
		}

		return eq;
	}

	public String getMessageId() {
		return this.messageId;
	}

	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		// With messageId "a" (hash 97), the result is 31 * 1 + 97 = 128.
		result = prime * result + ((this.messageId == null) ? 0 : this.messageId.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "SendAck [messageId=" + this.messageId + "]";
	}

}
