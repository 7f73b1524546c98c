package com.obtazo.nemo.friend.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QrCodeFriendUrl {
    
    /**
     * matches() in tryParse requires the whole string to fit. The id is one or more word
     * characters or hyphens.
     */
    public static final Pattern PATTERN = Pattern.compile("cubie\\://friend/qrcode/([\\w_\\-]+)");
    private final String cubieId;
    
    /**
     * Returns null for null input or any string that does not match. toUrl rebuilds the same form.
     */
    public static QrCodeFriendUrl tryParse(String url) {
        if(url == null) {
            return null;
        }
        Matcher matcher = PATTERN.matcher(url);

        if (matcher.matches()) {
            return new QrCodeFriendUrl(matcher.group(1));
        }

        return null;
    }
    
    public QrCodeFriendUrl(String cubieId) {
        this.cubieId = cubieId;
    }
    
    @Override
    public String toString() {
        return "QrCodeFriendUrl{" +
                "cubieId='" + cubieId + '\'' +
                '}';
    }

    public String getCubieId() {
        return cubieId;
    }
    
    public String toUrl() {
        return "cubie://friend/qrcode/" + cubieId;
    }
    
    

}
