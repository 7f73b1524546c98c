/*
 * Holds string constants: a manifest key name, connect and disconnect intent actions, and a
 * return-URL pattern.
 */
package com.obtazo.nemo.sdk;

public class SdkConstants {

    public static final String APP_KEY = "com.cubie.openapi.sdk.AppKey";

    public static final String CONNECT_INTENT_ACTION = "com.cubie.openapi.sdk.connect";

    public static final String DISCONNECT_INTENT_ACTION = "com.cubie.openapi.sdk.disconnect";

    public static final String CUBIE_RETURN_URL_PATTERN = "cubie-%s://open";
}
