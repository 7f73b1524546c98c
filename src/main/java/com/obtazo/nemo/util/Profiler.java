/*
 * Times named sections by tag: start records a begin time, each step logs the milliseconds since
 * the previous step or start, and stop logs a final step plus the total since start.
 */
package com.obtazo.nemo.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Profiler {
    private static Logger debugLogger = Logger.getInstance(Profiler.class);
    public static boolean isProfiing = false;
    static Map<String, Record> timers = new ConcurrentHashMap<String, Record>();

    public static void start(String tag) {
        // start sets this flag and this class never clears it; RemoteAccessLog reads it when its
        // factory is initialised.
        isProfiing = true;
        Record record = new Record();
        record.t0 = record.t1 = System.currentTimeMillis();
        timers.put(tag, record);
        debugLogger.debug(tag + ":begin++++++++++");
    }

    public static void step(String tag, String step) {
        Record record = timers.get(tag);
        if (record == null) {
            debugLogger.warn(tag + " not found");
        } else {
            long now = System.currentTimeMillis();
            debugLogger.debug(tag + ":" + step + " " + (now - record.t1));
            record.t1 = now;
        }

    }

    public static void stop(String tag) {
        // Example: start at 1000, a step at 1200 logs 200, and stop at 1500 logs "end 300" then a
        // total of 500. An unknown tag gets two warnings, one from step and one here, and records
        // stay in the map after stop.
        step(tag, "end");
        Record record = timers.get(tag);
        if (record == null) {
            debugLogger.warn(tag + " not found");
        } else {
            debugLogger.debug(tag + ":total++++++++++ " + (record.t1 - record.t0));
        }
    }

    static class Record {
        long t0;
        long t1;
    }
}
