/*
 * Checks the nightly backup alarm booked by the chat service. Before the alarm fires, the database
 * holds no copy of the user id preference and there is no last backup time. After the test sends
 * the alarm's PendingIntent by hand, both appear, and a non-empty backup file is listed for the
 * user.
 */
package com.obtazo.nemo.android.service;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.db.Dao;
import com.obtazo.nemo.message.model.MessageProcessor;
import com.obtazo.nemo.notice.NoticeMapper;
import com.obtazo.nemo.testing.AppServices;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.TestAccounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NightlyBackupTest {

  // The chat service books the 04:00 alarm; when it goes off, the kept settings are backed up
  // into the database and the database into a backup file
  @Test
  public void backupAlarmKeepsTheSettings() throws Exception {
    TestAccounts.signUp("Nightly");
    AppServices.run(ChattingAndroidService.class);
    // Waits for the running service instance before scanning the alarms it books.
    Background.until(() -> AppServices.get(ChattingAndroidService.class) != null);
    Context app = RuntimeEnvironment.getApplication();
    // Built with the processor and mapper singletons, so the test can read the preference table
    // directly.
    Dao dao = Dao.getInstance(app, MessageProcessor.getInstance(), NoticeMapper.getInstance());
    String uid = NemoManagers.pref.getUid();
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    // These two nulls show that the values checked later come from the fired alarm.
    assertNull(dao.preferenceDao.getString("com.obtazo.nemo.USER_ID", null));
    assertNull(NemoManagers.backup.getLastBackupTime(uid));
    boolean fired = false;
    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
      if (ChattingAndroidService.ACTION_BACKUP.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
        alarm.operation.send();
        fired = true;
      }
    }
    // Fails if no alarm with ACTION_BACKUP was booked.
    assertTrue(fired);
    Background.until(() -> uid.equals(dao.preferenceDao.getString("com.obtazo.nemo.USER_ID", null)));
    Background.until(() -> NemoManagers.backup.getLastBackupTime(uid) != null);
    // Takes the first listed backup; its length in bytes must be above zero.
    assertTrue(NemoManagers.nemoFileService.listAllBackups(uid).iterator().next().length() > 0);
  }
}
