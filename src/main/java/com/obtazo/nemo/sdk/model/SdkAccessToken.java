/*
 * Holds the access token returned to a third-party app and writes it into a Bundle under four
 * public keys. The UID key is also the key DisconnectParameters reads the uid from, so the two
 * sides must keep using this constant.
 */
package com.obtazo.nemo.sdk.model;

import android.os.Bundle;

/**
 * The access token handed back to a third-party app in the connect result's extras.
 */
public class SdkAccessToken {

    public static final String UID = "com.cubie.openapi.sdk.Uid";
    public static final String OPEN_API_APP_ID = "com.cubie.openapi.sdk.OpenApiAppId";
    public static final String ACCESS_TOKEN = "com.cubie.openapi.sdk.AccessToken";
    public static final String EXPIRE_TIME = "com.cubie.openapi.sdk.ExpireTime";

    private final String uid;
    private final String openApiAppId;
    private final String accessToken;
    /**
     * Written with putLong, so a reader has to use getLong under EXPIRE_TIME to get it back.
     */
    private final long expireTime;

    public SdkAccessToken(String uid, String openApiAppId, String accessToken, long expireTime) {
        this.uid = uid;
        this.openApiAppId = openApiAppId;
        this.accessToken = accessToken;
        this.expireTime = expireTime;
    }

    /**
     * Each call builds a new Bundle, so changes a caller makes to it never touch this token or an
     * earlier Bundle.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(UID, uid);
        bundle.putString(OPEN_API_APP_ID, openApiAppId);
        bundle.putString(ACCESS_TOKEN, accessToken);
        bundle.putLong(EXPIRE_TIME, expireTime);
        return bundle;
    }
}
