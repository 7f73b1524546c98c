/*
 * Wraps one app id taken from JSON through the annotated constructor, with a getter and a
 * toString.
 */
package com.obtazo.nemo.model.storechart;

import com.obtazo.nemo.rpc.IDataTransferObject;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class StoreAppDto implements IDataTransferObject {

    private static final long serialVersionUID = 1L;

    private final String appId;

    @JsonCreator
    public StoreAppDto(
            @JsonProperty("appId") String appId) {
        // Stored as given, and null when the JSON omits appId.
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    @Override
    public String toString() {
        return "StoreAppDto{" + "appId=" + appId + "}";
    }
}
