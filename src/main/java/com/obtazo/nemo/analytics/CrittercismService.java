package com.obtazo.nemo.analytics;

import android.util.Log;

/**
 * Reports exceptions the app handled but wants to know about. They go to the log, tagged with the
 * user set by addUserMetadata.
 */
public class CrittercismService {
    private static final String TAG = "CrittercismService";
    private static final CrittercismService INSTANCE = new CrittercismService();

    private volatile String username;

    public static CrittercismService getInstance() {
        return INSTANCE;
    }

    private CrittercismService() {
    }

    public void logException(Throwable exception) {
        Log.w(TAG, "handled exception, user " + username, exception);
    }

    public void addUserMetadata(String username) {
        this.username = username;
    }
}
