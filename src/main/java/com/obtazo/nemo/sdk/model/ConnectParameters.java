package com.obtazo.nemo.sdk.model;

import android.os.Bundle;

import com.obtazo.nemo.sdk.SdkConstants;

/**
 * What a third-party app sends with a connect request: its app key and its id for this device.
 */
public class ConnectParameters {

    public static final String APP_UNIQUE_DEVICE_ID = "com.cubie.openapi.sdk.AppUniqueDeviceId";

    private final String appKey;
    private final String appUniqueDeviceId;

    public ConnectParameters(String appKey, String appUniqueDeviceId) {
        this.appKey = appKey;
        this.appUniqueDeviceId = appUniqueDeviceId;
    }

    public static ConnectParameters fromBundle(Bundle bundle) {
        return new ConnectParameters(bundle.getString(SdkConstants.APP_KEY), bundle.getString(APP_UNIQUE_DEVICE_ID));
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppUniqueDeviceId() {
        return appUniqueDeviceId;
    }
}
