/*
 * A single Robolectric test of following back a follower from one's own profile. Bob follows Alice
 * over REST. Alice opens her timeline, taps the follower count, and finds Bob in the follower
 * list. Tapping Bob's follow button closes the list, and Bob's follower list on the server then
 * contains Alice's uid.
 */
package com.obtazo.nemo.friend.follow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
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
public class MyFollowerListActivityTest {

  @Test
  public void followBackAFollowerFromMyProfile() throws Exception {
    try (OtherDevice bob = new OtherDevice("Bob")) {
      TestAccounts.signUp("Alice");
      String me = NemoManagers.pref.getUid();
      bob.rest("followService/follow", "followingUid", me);
      TimelineActivity timeline = Robolectric.buildActivity(TimelineActivity.class,
          TimelineActivity.createIntent(RuntimeEnvironment.getApplication(), me)).setup().get();
      // The follower count is clicked only once its view exists and is enabled.
      Background.until(() -> {
        View followers = timeline.findViewById(R.id.followerCountCountTextView);
        return followers != null && followers.isEnabled();
      });
      timeline.findViewById(R.id.followerCountCountTextView).performClick();
      Intent next = shadowOf(timeline).getNextStartedActivity();
      MyFollowerListActivity list = Robolectric.buildActivity(MyFollowerListActivity.class, next).setup().get();
      final RecyclerView rows = (RecyclerView) list.findViewById(R.id.followRecyclerView);
      // Waits for three things in order: an adapter, at least one item, and at least one child
      // after layout. The layout call inside the condition repeats the layout on every poll.
      Background.until(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0 && layout(rows) > 0);
      View row = rows.getChildAt(0);
      assertEquals("Bob", ((TextView) row.findViewById(R.id.itemFriendNameTextView)).getText().toString());
      row.findViewById(R.id.followBtn).performClick();
      // The list finishing is the sign that the follow request was handled.
      Background.until(() -> list.isFinishing());
      // Checked from Bob's side over REST, so it shows that the server recorded Alice as Bob's
      // follower.
      assertTrue(bob.rest("followService/listFollowers").toString().contains(me));
    }
  }

  /**
   * Lays the list out at 480x4000 so that bound rows become children. It returns the child count,
   * which is 0 until rows are bound.
   */
  private static int layout(RecyclerView rows) {
    rows.measure(0, 0);
    rows.layout(0, 0, 480, 4000);
    return rows.getChildCount();
  }
}
