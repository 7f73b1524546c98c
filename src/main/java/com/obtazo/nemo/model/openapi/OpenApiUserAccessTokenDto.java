/*
 * Carries an access token string tied to an app id and a uid, together with an expiry value, bound
 * from JSON through the annotated constructor. All four fields are final and are read only through
 * getters.
 */
package com.obtazo.nemo.model.openapi;

import com.obtazo.nemo.rpc.IDataTransferObject;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class OpenApiUserAccessTokenDto implements IDataTransferObject {

    private static final long serialVersionUID = 1L;

    private final String openApiAppId;
    private final String uid;
    private final String accessToken;
    /**
     * This is a primitive long, so it is never null; its unit and time base are set by whatever
     * writes the JSON, not by this class.
     */
    private final long expireTime;

    @JsonCreator
    public OpenApiUserAccessTokenDto(
            @JsonProperty("openApiAppId") String openApiAppId,
            @JsonProperty("uid") String uid,
            @JsonProperty("accessToken") String accessToken,
            @JsonProperty("expireTime") long expireTime) {
        this.openApiAppId = openApiAppId;
        this.uid = uid;
        this.accessToken = accessToken;
        this.expireTime = expireTime;
    }

    public String getOpenApiAppId() {
        return openApiAppId;
    }

    public String getUid() {
        return uid;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getExpireTime() {
        return expireTime;
    }

    @Override
    public String toString() {
        // Concatenates all four fields in declaration order.
        return "OpenApiUserAccessTokenDto{" + "openApiAppId=" + openApiAppId + ", "
                + "uid=" + uid + ", "
                + "accessToken=" + accessToken + ", "
                + "expireTime=" + expireTime + "}";
    }
}
