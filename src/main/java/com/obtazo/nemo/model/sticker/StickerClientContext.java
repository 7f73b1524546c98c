/*
 * Collects what the client reports about itself for sticker requests: two values fixed at
 * construction and ten optional ones set through setters, in any order and any number of times.
 * toMap then copies them into a new HashMap, turning version and platform into strings and leaving
 * out every value that is still null.
 */
package com.obtazo.nemo.model.sticker;

import com.obtazo.nemo.NemoVersion;
import com.obtazo.util.ClientPlatform;

import java.util.HashMap;
import java.util.Map;

/**
 * What the sticker service is told about the client with each request. Unset values are left out
 * of the map.
 */
public class StickerClientContext {

    private final int stickerVersion;
    private final String imagePathEndDecoration;
    private NemoVersion clientVersion;
    private ClientPlatform platform;
    private String locale;
    private String countryCodeISO3166;
    private String internationalCallingCode;
    private String mobileCountryCode;
    private String mobileNetworkCode;
    private String iPAddress;
    /**
     * Boxed so that a value that was never set stays null and is left out of the map, even though
     * the setter only takes a primitive int.
     */
    private Integer revisionForDev;
    private String currency;

    public StickerClientContext(int stickerVersion, String imagePathEndDecoration) {
        this.stickerVersion = stickerVersion;
        this.imagePathEndDecoration = imagePathEndDecoration;
    }

    public void setClientVersion(NemoVersion clientVersion) {
        this.clientVersion = clientVersion;
    }

    public void setPlatform(ClientPlatform platform) {
        this.platform = platform;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setCountryCodeISO3166(String countryCodeISO3166) {
        this.countryCodeISO3166 = countryCodeISO3166;
    }

    public void setInternationalCallingCode(String internationalCallingCode) {
        this.internationalCallingCode = internationalCallingCode;
    }

    public void setMobileCountryCode(String mobileCountryCode) {
        this.mobileCountryCode = mobileCountryCode;
    }

    public void setMobileNetworkCode(String mobileNetworkCode) {
        this.mobileNetworkCode = mobileNetworkCode;
    }

    public void setIPAddress(String iPAddress) {
        this.iPAddress = iPAddress;
    }

    public void setRevisionForDev(int revisionForDev) {
        this.revisionForDev = revisionForDev;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        // Put directly rather than through put because a primitive int is always present, which
        // makes it the only key every map is sure to have.
        map.put("stickerVersion", stickerVersion);
        put(map, "imagePathEndDecoration", imagePathEndDecoration);
        // Converted to strings: the version through toString and the platform through its enum
        // constant name.
        put(map, "clientVersion", clientVersion == null ? null : clientVersion.toString());
        put(map, "platform", platform == null ? null : platform.name());
        put(map, "locale", locale);
        put(map, "countryCodeISO3166", countryCodeISO3166);
        put(map, "internationalCallingCode", internationalCallingCode);
        put(map, "mobileCountryCode", mobileCountryCode);
        put(map, "mobileNetworkCode", mobileNetworkCode);
        // The key is spelled "IPAddress", unlike the field and setter names.
        put(map, "IPAddress", iPAddress);
        put(map, "revisionForDev", revisionForDev);
        put(map, "currency", currency);
        return map;
    }

    /**
     * Skips null values, so setting a field back to null drops its key from later maps; an empty
     * string is still put.
     */
    private static void put(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
