/*
 * Provides one shared debug sink chosen once, when the factory class is initialised: outside
 * production and with no profiling started, lines go to a per-day file on external storage and to
 * Log; otherwise calls are discarded.
 */
package com.obtazo.nemo.util;

import android.util.Log;

import com.obtazo.nemo.Constants;
import com.obtazo.nemo.storage.DeviceExternalStorage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

public interface RemoteAccessLog {

    /**
     * The message comes first and the tag second, the reverse of Log.d.
     */
    void debug(String string, String tag);

    public static class RemoteAccessLogFactory {
        private static RemoteAccessLog remoteAccessLog;

        static {
            // Because this runs at class initialisation, calling Profiler.start before the factory
            // is first used selects the empty sink for the rest of the process.
            if (!Constants.SERVER_TYPE.isProduction() && !Profiler.isProfiing) {
                remoteAccessLog = new FileRemoteAccessLog();
            } else {
                remoteAccessLog = new EmptyRemoteAccessLog();
            }
        }

        public static RemoteAccessLog getLogger() {
            return remoteAccessLog;
        }

        private static class EmptyRemoteAccessLog implements RemoteAccessLog {
            @Override
            public void debug(String string, String tag) {
                // empty
            }
        }

        private static class FileRemoteAccessLog implements RemoteAccessLog {
            /**
             * Synchronized so concurrent callers write one line at a time; the day in the file
             * name starts a new file each day, and each line holds minute-precision time, tag,
             * message and a CRLF ending.
             */
            public synchronized void debug(String string, String tag) {
                Date now = new Date();
                SimpleDateFormat inFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                SimpleDateFormat fileFormat = new SimpleDateFormat("yyyy_MM_dd");
                File f = DeviceExternalStorage.getInstance().getFile(
                        "debug_log" + fileFormat.format(now) + ".txt");
                try {
                    Files.writeStringToFile(f,
                            "[" + inFormat.format(now) + "][" + tag + "] " + string + "\r\n",
                            Charset.defaultCharset(), true);
                    // Log.d runs only after the file write succeeds; an IOException skips it and
                    // is dropped.
                    Log.d(tag, string);
                } catch (IOException e) {
                    // nothing
                }
            }
        }
    }
}
