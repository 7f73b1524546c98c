/*
 * Carries a read acknowledgement for one message back to that message's sender over the chat group
 * topic. Jackson rebuilds it through the annotated constructor from the readedMessageId and
 * readedMessageSender properties, and the type name is written into the JSON. It is hidden, not
 * copyable, and maps to the IGNORE view type.
 */
package com.obtazo.nemo.message.model;

import com.obtazo.nemo.endpoint.frame.Destination;

import java.util.HashSet;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use=JsonTypeInfo.Id.NAME)
public class ReadedAckMessage extends DomainMessage {

    private static final long serialVersionUID = 787402548974595083L;
    private final String readedMessageId;
    private final String readedMessageSender;

    @JsonCreator
    public ReadedAckMessage(@JsonProperty("readedMessageId") String readedMessageId, 
            @JsonProperty("readedMessageSender") String readedMessageSender
            ) {
        this.readedMessageId = readedMessageId;
        this.readedMessageSender = readedMessageSender;
    }
    
    // Only the sender of the read message receives the ack.
    @Override
    public Destination createDestination() {
        // The receiver set holds just one uid; a null sender would go in as a single null entry,
        // since HashSet accepts null.
        Set<String> receivers = new HashSet<String>();
        receivers.add(readedMessageSender);
        
        return new Destination(getChatGroupTopic(), receivers);
    }

    @Override
    public boolean isCopyable() {
        return false;
    }

    @Override
    public boolean isHidden() {
        return true;
    }

    @Override
    public MessageItemViewType getItemViewType(String myUid) {
        return MessageItemViewType.IGNORE;
    }

    @JsonProperty
    public String getReadedMessageId() {
        return readedMessageId;
    }
    
    
}
