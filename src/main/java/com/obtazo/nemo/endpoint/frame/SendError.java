/*
 * Immutable frame that wraps a single SendText; equality and hashing delegate to the wrapped
 * frame, so two errors match exactly when their SendText frames match.
 */
package com.obtazo.nemo.endpoint.frame;

import com.obtazo.util.DesignContract;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use=JsonTypeInfo.Id.NAME)
public final class SendError implements IEpFrame 
{

	private static final long serialVersionUID = -1705852344753058381L;
	private final SendText sendText;
    
    /**
     * sendText is required through DesignContract.preCondition; Jackson rebuilds the nested
     * SendText from the "sendText" property through that class's own creator.
     */
    @JsonCreator
	public SendError(@JsonProperty("sendText") SendText sendText) 
	{
		DesignContract.preCondition(sendText != null, "sendText should not be null");
		this.sendText = sendText;
	}

	@Override
	public boolean equals(Object obj) 
	{
		boolean eq = true;
		if (this == obj)
			return true;
		// instanceof is false for null, so no separate null check is needed before the cast.
		if ((obj instanceof SendError) == false) {
			return false;
		}
		SendError other = (SendError) obj;
		if (this.sendText == null) {
			if (other.sendText != null) {
				eq = false;
			}
		} else if (!this.sendText.equals(other.sendText)) {
			eq = false;
		}
		
		return eq;
	}

	public SendText getSendText() {
		return this.sendText;
	}

	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.sendText == null) ? 0 : this.sendText.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "SendError [sendText=" + this.sendText + "]";
	}

}
