/*
 * Immutable transfer object for one notification: its id, creation time, read flag and a data
 * string. Jackson builds it through the annotated constructor.
 */
package com.obtazo.nemo.model.tongzhi;

import com.obtazo.nemo.rpc.IDataTransferObject;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * equals and hashCode are not overridden, so two instances with the same values compare by
 * identity, unlike the body classes.
 */
public class TongZhiDto implements IDataTransferObject {

    private static final long serialVersionUID = 1L;

    private final String tongZhiId;
    private final long createTime;
    private final boolean markedAsRead;
    /**
     * Opaque text: nothing in this class parses or checks it.
     */
    private final String data;

    @JsonCreator
    public TongZhiDto(
            @JsonProperty("tongZhiId") String tongZhiId,
            @JsonProperty("createTime") long createTime,
            @JsonProperty("markedAsRead") boolean markedAsRead,
            @JsonProperty("data") String data) {
        this.tongZhiId = tongZhiId;
        this.createTime = createTime;
        this.markedAsRead = markedAsRead;
        this.data = data;
    }

    public String getTongZhiId() {
        return tongZhiId;
    }

    public long getCreateTime() {
        return createTime;
    }

    public boolean isMarkedAsRead() {
        return markedAsRead;
    }

    public String getData() {
        return data;
    }

    @Override
    public String toString() {
        // The full data string goes into the output, so its length grows with the payload.
        return "TongZhiDto{" + "tongZhiId=" + tongZhiId + ", "
                + "createTime=" + createTime + ", "
                + "markedAsRead=" + markedAsRead + ", "
                + "data=" + data + "}";
    }
}
