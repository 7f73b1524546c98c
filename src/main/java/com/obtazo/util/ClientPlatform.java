package com.obtazo.util;

/**
 * The client platform named to the servers.
 */
public enum ClientPlatform {
    ANDROID("android");

    private final String clientValue;

    ClientPlatform(String clientValue) {
        this.clientValue = clientValue;
    }

    /**
     * @return the value of the "platform" request parameter
     */
    public String getClientValue() {
        return clientValue;
    }
}
