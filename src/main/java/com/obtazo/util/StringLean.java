package com.obtazo.util;

/**
 * The few string helpers the app needs.
 */
public final class StringLean {
    private StringLean() {
    }

    /**
     * @return true when cs is null, empty or only whitespace
     */
    public static boolean isBlank(CharSequence cs) {
        if (cs == null) {
            return true;
        }
        for (int i = 0; i < cs.length(); i++) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return str, or "" when it is null
     */
    public static String defaultString(String str) {
        return str == null ? "" : str;
    }
}
