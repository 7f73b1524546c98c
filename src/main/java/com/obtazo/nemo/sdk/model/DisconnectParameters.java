package com.obtazo.nemo.sdk.model;

import android.os.Bundle;

import com.obtazo.nemo.sdk.SdkConstants;

/**
 * What a third-party app sends with a disconnect request: its app key, its id for this device and
 * the uid it was connected with.
 */
public class DisconnectParameters {

    private final String appKey;
    private final String appUniqueDeviceId;
    private final String uid;

    public DisconnectParameters(String appKey, String appUniqueDeviceId, String uid) {
        this.appKey = appKey;
        this.appUniqueDeviceId = appUniqueDeviceId;
        this.uid = uid;
    }

    public static DisconnectParameters fromBundle(Bundle bundle) {
        return new DisconnectParameters(bundle.getString(SdkConstants.APP_KEY), bundle.getString(ConnectParameters.APP_UNIQUE_DEVICE_ID),
                bundle.getString(SdkAccessToken.UID));
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppUniqueDeviceId() {
        return appUniqueDeviceId;
    }

    public String getUid() {
        return uid;
    }
}
