package com.obtazo.util;

/**
 * Checks the conditions a caller must meet.
 */
public final class DesignContract {
    private DesignContract() {
    }

    /**
     * @throws IllegalStateException when condition is false
     */
    public static void preCondition(boolean condition) {
        if (!condition) {
            throw new IllegalStateException("precondition violated");
        }
    }

    /**
     * @throws IllegalStateException with message when condition is false
     */
    public static void preCondition(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
