/*
 * Checks that a new follower shows up in Alice's notifications tab and that tapping it opens the
 * follower's timeline. Bob's OtherDevice follows Alice through a REST call, and then HomeActivity
 * is opened on the NOTIFICATIONS tab. The test finds the RecyclerView inside the MainTongZhiView
 * fragment, waits for it to fill and clicks the first row. The started intent must match what
 * TimelineActivity.createIntent builds for Bob's uid. The try-with-resources block closes Bob's
 * device when the test ends.
 */
package com.obtazo.nemo.tongzhi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.obtazo.nemo.HomeActivity;
import com.obtazo.nemo.R;
import com.obtazo.nemo.main.MainTongZhiView;
import com.obtazo.nemo.model.account.ProfileDto;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.OtherDevice;
import com.obtazo.nemo.testing.TestAccounts;
import com.obtazo.nemo.timeline.TimelineActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TongZhiTest {

  @Test
  public void followerShowsInNotificationsTabAndOpensTheirTimeline() throws Exception {
    ProfileDto me = TestAccounts.signUp("Alice");
    try (OtherDevice bob = new OtherDevice("Bob")) {
      // The follow needs Alice's uid from the sign-up result, so it can only run after signUp.
      bob.rest("followService/follow", "followingUid", me.getAccount().getUid());
      HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
          new HomeActivity.CreateIntent(RuntimeEnvironment.application, "test", HomeActivity.HomeTab.NOTIFICATIONS)).setup().get();
      RecyclerView list = null;
      // Every attached fragment is scanned. If more than one MainTongZhiView is attached, the last
      // one's list is used. If none is attached, list stays null.
      for (Fragment f : home.getSupportFragmentManager().getFragments()) {
        if (f instanceof MainTongZhiView) {
          list = (RecyclerView) f.getView().findViewById(R.id.listView);
        }
      }
      // The lambda below can only capture an effectively final variable, and list is reassigned in
      // the loop, so it is copied here.
      final RecyclerView tongZhis = list;
      // Rows arrive asynchronously, so the test polls until at least one row is bound before
      // clicking.
      Background.until(() -> tongZhis.getChildCount() > 0);
      tongZhis.getChildAt(0).performClick();
      Intent next = shadowOf(home).getNextStartedActivity();
      assertEquals(TimelineActivity.class.getName(), next.getComponent().getClassName());
      // Bundle does not override equals, so the extras are compared through their string forms
      // against a freshly built timeline intent for Bob.
      assertEquals(TimelineActivity.createIntent(home, bob.uid).getExtras().toString(), next.getExtras().toString());
    }
  }
}
