/*
 * Wraps android.util.Log behind per-tag instances: two shared instances serve general and network
 * logging, and getInstance(Class) builds a new one tagged with the class's simple name on each
 * call. Message methods swap a blank message for a fixed placeholder before logging at their
 * level, and only the debug methods are silenced when Constants.SERVER_TYPE reports production.
 */
package com.obtazo.nemo.util;

import android.util.Log;

import com.obtazo.nemo.Constants;
import com.obtazo.util.StringLean;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class Logger {
    /**
     * When true, getInstance(Class) hands out a subclass that prints to standard output instead of
     * Log; the two shared instances are unaffected.
     */
    private static boolean returnDummyInstance = false;

    private final String tag;
    private static Logger NEMO_INSTANCE = new Logger("nemo_debug");
    private static Logger SOCKET_INSTANCE = new Logger("nemo_socket");

    public static Logger getInstance() {
        return NEMO_INSTANCE;
    }

    public static Logger getInstance(Class<?> cls) {
        // The anonymous subclass overrides only debug(String), error(String, Throwable) and
        // warn(String), with no blank check; every other method still goes to Log.
        return returnDummyInstance ? new Logger(cls.getSimpleName()) {
            @Override
            public void debug(String message) {
                System.out.println("debug:" + message);
            }

            @Override
            public void error(String message, Throwable t) {
                System.out.println("error:" + message);
                // Besides the message, the root cause chain of t is printed to standard error.
                ExceptionUtils.printRootCauseStackTrace(t, System.err);
            }

            @Override
            public void warn(String message) {
                System.out.println("warn:" + message);
            }
        } : new Logger(cls.getSimpleName());
    }

    public static Logger getInstanceForNetwork() {
        return SOCKET_INSTANCE;
    }

    private Logger(String tag) {
        this.tag = tag;
    }

    public void debug(String message) {
        // A blank message is reported as a warning even in production, because the blank check
        // runs before the production check.
        if (StringLean.isBlank(message)) {
            Log.w(tag, "blank debug message");
        } else if (!Constants.SERVER_TYPE.isProduction()) {
            Log.d(tag, message);
        }
    }

    public void debug(String message, Throwable t) {
        if (StringLean.isBlank(message)) {
            Log.w(tag, "blank debug message");
        } else if (!Constants.SERVER_TYPE.isProduction()) {
            Log.d(tag, message, t);
        }
    }

    public void debugFormat(String format, Object... args) {
        // Here the order is reversed: in production nothing is logged, not even the blank-format
        // warning, and the format string is only evaluated outside production.
        if (!Constants.SERVER_TYPE.isProduction()) {
            if (StringLean.isBlank(format)) {
                Log.w(tag, "blank debug message");
            } else {
                Log.d(tag, String.format(format, args));
            }
        }
    }

    public void error(String message) {
        if (StringLean.isBlank(message)) {
            Log.e(tag, "blank debug message");
        } else {
            Log.e(tag, message);
        }
    }

    public void error(String message, Throwable t) {
        if (StringLean.isBlank(message)) {
            Log.e(tag, "blank debug message", t);
        } else {
            Log.e(tag, message, t);
        }
    }

    public void info(String message) {
        if (StringLean.isBlank(message)) {
            Log.w(tag, "blank debug message");
        } else {
            Log.i(tag, message);
        }
    }

    public void warn(String message) {
        if (StringLean.isBlank(message)) {
            Log.w(tag, "blank debug message");
        } else {
            Log.w(tag, message);
        }
    }

    public void warn(String message, Throwable t) {
        if (StringLean.isBlank(message)) {
            Log.w(tag, "blank debug message", t);
        } else {
            Log.w(tag, message, t);
        }
    }
}
