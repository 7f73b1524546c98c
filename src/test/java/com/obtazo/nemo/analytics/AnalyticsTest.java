/*
 * Checks that an activity's lifecycle produces Mixpanel events, reading them back from the log
 * lines Robolectric's ShadowLog captures under the MixpanelAnalyticsService tag.
 */
package com.obtazo.nemo.analytics;

import static org.junit.Assert.assertTrue;

import com.obtazo.nemo.setting.NotificationSettingActivity;
import com.obtazo.nemo.testing.TestAccounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

  private static boolean tracked(String event) {
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MixpanelAnalyticsService")) {
      String logged = "mixpanel event: " + event;
      // Matches the event name exactly, or followed by a comma. An event whose name only starts
      // with the same text, such as resume_activity_x, does not count.
      if (item.msg.equals(logged) || item.msg.startsWith(logged + ",")) {
        return true;
      }
    }
    return false;
  }

  // A screen's life reaches Mixpanel: the session resume on start, the settings on leaving
  @Test
  public void screensReportToMixpanel() throws Exception {
    TestAccounts.signUp("Tracked");
    Robolectric.buildActivity(NotificationSettingActivity.class).setup().pause().stop().destroy();
    assertTrue(tracked("resume_activity"));
    assertTrue(tracked("set_notification_change"));
  }
}
