/*
 * Declares one cover-result event with the action name and extra key strings for it.
 */
package com.obtazo.nemo.profile;

public enum ProfileEvent {
    COVER_RESULT;

    public static final String ACTION_NAME = "com.obtazo.nemo.profile.ProfileEvent";
    public static final String KEY_COVER_RESULT = "com.obtazo.nemo.profile.KEY_COVER_RESULT";
}
