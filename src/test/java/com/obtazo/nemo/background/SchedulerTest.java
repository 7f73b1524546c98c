/*
 * Tests Scheduler tasks by finding their alarms in the shadow AlarmManager through the task name
 * saved under Scheduler.SCHEDULE_TASK_KEY, then sending each PendingIntent by hand. A task counts
 * as run once the preference's last-run time for its name turns positive. The second test also
 * checks that the S3 end-point pick stores the server named by the nemo.server system property.
 */
package com.obtazo.nemo.background;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.testing.AppServices;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.TestAccounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {

  // The sticker-root task's alarm runs the task, which fetches the root and books its next run
  @Test
  public void alarmRunsItsTaskAgainstTheServer() throws Exception {
    TestAccounts.signUp("Sched");
    AppServices.run(BackgroundIntentService.class);
    Context app = RuntimeEnvironment.getApplication();
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    boolean fired = false;
    // Every alarm booked once the background service started is scanned; only the sticker-root one
    // is sent.
    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
      Intent intent = shadowOf(alarm.operation).getSavedIntent();
      if ("SyncStickerRootTask".equals(intent.getStringExtra(Scheduler.SCHEDULE_TASK_KEY))) {
        alarm.operation.send();
        fired = true;
      }
    }
    // Fails if no alarm for this task was booked.
    org.junit.Assert.assertTrue(fired);
    // The task runs asynchronously; a positive last-run time shows that it ran.
    Background.until(() -> NemoManagers.pref.getScheduleTaskLastRunTime("SyncStickerRootTask") > 0);
  }

  // The S3 end-point pick, with the nemo.server setting, times the stand-in and keeps it
  @Test
  public void s3EndPointPickKeepsTheStandIn() throws Exception {
    TestAccounts.signUp("Pick");
    AppServices.run(BackgroundIntentService.class);
    Context app = RuntimeEnvironment.getApplication();
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
      if ("S3EndPointPickTask".equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra(Scheduler.SCHEDULE_TASK_KEY))) {
        alarm.operation.send();
      }
    }
    Background.until(() -> NemoManagers.pref.getScheduleTaskLastRunTime("S3EndPointPickTask") > 0);
    // The stored end point must equal the nemo.server system property the tests run with.
    org.junit.Assert.assertEquals(System.getProperty("nemo.server"), NemoManagers.pref.getS3EndPoint());
  }
}
