/*
 * Immutable frame acknowledging receipt of one message, identified by its message id; equality and
 * hashing use only that id.
 */
package com.obtazo.nemo.endpoint.frame;

import com.obtazo.util.DesignContract;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use=JsonTypeInfo.Id.NAME)
public final class ReceiveAck implements IEpFrame {

    private static final long serialVersionUID = -6869643875234579044L;

    private final String messageId;

    @JsonCreator
    public ReceiveAck(@JsonProperty("messageId") String messageId) {
        // The id must be non-null, checked through DesignContract.preCondition before it is
        // assigned.
        DesignContract.preCondition(messageId != null, "messageId should not be null");

        this.messageId = messageId;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = true;
        if ( this == obj ) {

            result = true;

        } else if ( obj == null ) {

            result = false;

        } else if ( getClass() != obj.getClass() ) {

            result = false;

        } else {

            ReceiveAck other = (ReceiveAck) obj;
            if ( this.messageId == null ) {
                if ( other.messageId != null ) {
                    result = false;
                }
            } else if ( !this.messageId.equals(other.messageId) ) {
                result = false;
            }

        }

        return result;
    }

    public String getMessageId() {
        return this.messageId;
    }

    @Override
    public int hashCode() {
        // Adds 31 to the id's String hash, the same seed Heartbeat uses for its single field.
        return (( this.messageId == null ) ? 0 : this.messageId.hashCode()) + 31;
    }

    @Override
    public String toString() {
        return "ReceiveAck [messageId=" + this.messageId + "]";
    }

}
