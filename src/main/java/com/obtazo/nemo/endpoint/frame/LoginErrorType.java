/*
 * Login failure kinds, each with a fixed numeric code used in LoginError frames; getByCode maps
 * numbers back to constants.
 */
package com.obtazo.nemo.endpoint.frame;

public enum LoginErrorType {
    PLATFORM_ERROR(0),
    AUTHENTICATION_FAIL(1),
    UNKNOWN_CODE(98),
    VERSION_INCOMPATIABLE(99);

    public static LoginErrorType getByCode(int code) {
        // Default when no constant matches; e.g. getByCode(42) returns UNKNOWN_CODE.
        LoginErrorType found = UNKNOWN_CODE;
        for ( LoginErrorType type : LoginErrorType.values() ) {
            if ( type.getCode() == code ) {
                found = type;
                break;
            }
        }

        return found;
    }

    private final int code;

    LoginErrorType(int code) {
        this.code = code;
    }

    int getCode() {
        return this.code;
    }

}
