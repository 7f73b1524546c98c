/*
 * Holds one offline-sync payload, an opaque checkpoint and the list of offline messages. Jackson
 * binds both by JSON property name through the @JsonCreator constructor, and the getters only read
 * them back.
 */
package com.obtazo.nemo.model.message;

import com.obtazo.nemo.rpc.IDataTransferObject;

import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class OfflineSyncDto implements IDataTransferObject {

    private static final long serialVersionUID = 1L;

    /**
     * Declared as Object, so Jackson builds whatever generic type the JSON value has; callers must
     * check its class before using it.
     */
    private final Object checkPoint;
    private final List<OfflineMessageDto> messages;

    @JsonCreator
    public OfflineSyncDto(
            @JsonProperty("checkPoint") Object checkPoint,
            @JsonProperty("messages") List<OfflineMessageDto> messages) {
        this.checkPoint = checkPoint;
        this.messages = messages;
    }

    public Object getCheckPoint() {
        return checkPoint;
    }

    public List<OfflineMessageDto> getMessages() {
        return messages;
    }

    @Override
    public String toString() {
        return "OfflineSyncDto{" + "checkPoint=" + checkPoint + ", "
                + "messages=" + messages + "}";
    }
}
