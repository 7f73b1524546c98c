/*
 * Holds one message record: the ids of the message, sender and receiver, a topic, the payload as a
 * string, a push flag, the send time and a sequence id. Everything is fixed at construction by
 * Jackson through the annotated constructor. The getters return the fields unchanged, including
 * the boxed push flag.
 */
package com.obtazo.nemo.model.message;

import com.obtazo.nemo.rpc.IDataTransferObject;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class OfflineMessageDto implements IDataTransferObject {

    private static final long serialVersionUID = 1L;

    private final String messageId;
    private final String senderUid;
    private final String receiverUid;
    private final String topic;
    /**
     * The payload is kept as an opaque string; this class does not parse or interpret it.
     */
    private final String data;
    /**
     * Boxed and returned as is, so getRequirePush can return null. Unboxing it directly in a
     * condition throws NullPointerException when the key was absent.
     */
    private final Boolean requirePush;
    /**
     * Primitive, so it always has a value; this class fixes no unit or epoch for it.
     */
    private final long sendTime;
    private final String sequenceId;

    @JsonCreator
    public OfflineMessageDto(
            @JsonProperty("messageId") String messageId,
            @JsonProperty("senderUid") String senderUid,
            @JsonProperty("receiverUid") String receiverUid,
            @JsonProperty("topic") String topic,
            @JsonProperty("data") String data,
            @JsonProperty("requirePush") Boolean requirePush,
            @JsonProperty("sendTime") long sendTime,
            @JsonProperty("sequenceId") String sequenceId) {
        this.messageId = messageId;
        this.senderUid = senderUid;
        this.receiverUid = receiverUid;
        this.topic = topic;
        this.data = data;
        this.requirePush = requirePush;
        this.sendTime = sendTime;
        this.sequenceId = sequenceId;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getSenderUid() {
        return senderUid;
    }

    public String getReceiverUid() {
        return receiverUid;
    }

    public String getTopic() {
        return topic;
    }

    public String getData() {
        return data;
    }

    public Boolean getRequirePush() {
        return requirePush;
    }

    public long getSendTime() {
        return sendTime;
    }

    public String getSequenceId() {
        return sequenceId;
    }

    @Override
    public String toString() {
        // Prints data in full, so the output grows with the size of the payload, and a null
        // requirePush prints as null.
        return "OfflineMessageDto{" + "messageId=" + messageId + ", "
                + "senderUid=" + senderUid + ", "
                + "receiverUid=" + receiverUid + ", "
                + "topic=" + topic + ", "
                + "data=" + data + ", "
                + "requirePush=" + requirePush + ", "
                + "sendTime=" + sendTime + ", "
                + "sequenceId=" + sequenceId + "}";
    }
}
