/*
 * Lists abuse report reasons; parse maps an exact constant name to its value and any other
 * non-null string to UNKNOWN.
 */
package com.obtazo.nemo.model.forum;

public enum ForumAbuseReason {
    PORN_VIOLENCE, POLITICS_RELIGION, PRIVACY_INFRINGEMENT, SPAM, UNKNOWN;
    
    public static ForumAbuseReason parse(String reason) {
        ForumAbuseReason result;
        try {
            result = ForumAbuseReason.valueOf(reason);
        } catch (IllegalArgumentException illegalArgumentException) {
            result = UNKNOWN;
        }
        return result;
    }
}
