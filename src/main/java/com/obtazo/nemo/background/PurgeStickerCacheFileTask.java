/*
 * Periodic background job that trims the sticker temp cache directory, but only when the device
 * screen is off. Any exception from the trim is swallowed, and the task reports success either
 * way.
 */
package com.obtazo.nemo.background;

import android.content.Context;
import android.os.PowerManager;

import com.obtazo.nemo.util.FileCacheManager;

public class PurgeStickerCacheFileTask extends SchedulableTask implements BackgroundRunnable {

    private static final long serialVersionUID = 5385467952761811183L;
    private static final String STICKER_TEMP_PATH = "temp/sticker";

    @Override
    public void runInBackground(Context ctx) {
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        boolean isIntefacing = pm.isScreenOn();
        // only purge while the screen is off
        if (!isIntefacing) {
            try {
                if (FileCacheManager.needToTrimTempDir()) {
                    // The size argument is 20 * 1024 * 1024 = 20,971,520 bytes (20 MiB), and it
                    // applies to the sticker temp path only.
                    FileCacheManager.trimTempDir(STICKER_TEMP_PATH, 20 * 1024 * 1024);
                }
            } catch (Exception e) {
            }
        }
        // This sits outside the screen check and after the empty catch, so a skipped or failed
        // trim still reports success.
        runSuccessfully(ctx);
    }

    @Override
    public long getScheduleInterval() {
        // 4 * 60 * 60 * 1000 = 14,400,000 ms.
        return 4 * 60 * 60 * 1000; // trigger every 4 hour
    }

    @Override
    public long getScheduleIntervalOnError() {
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, six times the normal interval.
        return 24 * 60 * 60 * 1000;
    }

    @Override
    public int getAlarmType() {
        return 0;
    }

}
