/*
 * Verifies that the daily activation is recorded once. A first Home launch sets the preference's
 * last-submit time, and a second launch leaves that time unchanged.
 */
package com.obtazo.nemo.android.service;

import static org.junit.Assert.assertEquals;

import com.obtazo.nemo.HomeActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.testing.AppServices;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.TestAccounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

  // A screen coming to the front submits the daily activation once
  @Test
  public void resumeSubmitsActivationOncePerDay() throws Exception {
    TestAccounts.signUp("Active");
    AppServices.run(ChattingAndroidService.class, ActiveIntentService.class);
    Robolectric.buildActivity(HomeActivity.class, new HomeActivity.CreateIntent(RuntimeEnvironment.getApplication(), "test")).setup();
    // The submission runs in the background services, so the test polls until a nonzero time is
    // stored.
    Background.until(() -> NemoManagers.pref.getLastSubmitActivationTime() > 0);
    long submitted = NemoManagers.pref.getLastSubmitActivationTime();
    Robolectric.buildActivity(HomeActivity.class, new HomeActivity.CreateIntent(RuntimeEnvironment.getApplication(), "test")).setup();
    // Draining the main looper gives the second launch its chance to submit before the stored time
    // is compared.
    Background.idleMainLooper();
    assertEquals(submitted, NemoManagers.pref.getLastSubmitActivationTime());
  }
}
