/*
 * Robolectric test that a recommended pal shown in the friends tab can be dismissed from their
 * profile screen. The chatting and background services run so that recommendations reach the list.
 * The test finds Bob's row by its RecommendFriendDto uid and clicks into
 * ViewRecommendFriendProfileActivity, which it builds itself from the started intent. After
 * pressing delete, it waits until recommendFriendManager no longer finds Bob and the profile
 * screen is finishing. Finally it checks that the listRecommendPals REST answer that Bob's device
 * fetches no longer contains Bob's uid.
 */
package com.obtazo.nemo.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obtazo.nemo.HomeActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.android.service.ChattingAndroidService;
import com.obtazo.nemo.background.BackgroundIntentService;
import com.obtazo.nemo.model.account.RecommendFriendDto;
import com.obtazo.nemo.profile.ViewRecommendFriendProfileActivity;
import com.obtazo.nemo.testing.AppServices;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.OtherDevice;
import com.obtazo.nemo.testing.TestAccounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecommendedPalsTest {

  @Test
  public void dismissARecommendedPalFromTheFriendsTab() throws Exception {
    try (OtherDevice bob = new OtherDevice("Bob")) {
      TestAccounts.signUp("Alice");
      // Bob is never befriended here, so his row in the list is a recommendation.
      AppServices.run(ChattingAndroidService.class, BackgroundIntentService.class);
      HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new HomeActivity.CreateIntent(
          RuntimeEnvironment.getApplication(), "test", HomeActivity.HomeTab.FRIENDS)).setup().get();
      final ListView friends = (ListView) home.findViewById(R.id.friendListView);
      Background.until(() -> positionOf(friends.getAdapter(), bob.uid) >= 0);
      int position = positionOf(friends.getAdapter(), bob.uid);
      friends.performItemClick(null, position, position);
      Intent next = shadowOf(home).getNextStartedActivity();
      // A recommended pal's row opens the recommendation profile screen, not a chat.
      assertEquals(ViewRecommendFriendProfileActivity.class.getName(), next.getComponent().getClassName());
      ViewRecommendFriendProfileActivity profile = Robolectric.buildActivity(ViewRecommendFriendProfileActivity.class, next)
          .setup().get();
      profile.findViewById(R.id.deleteBtn).performClick();
      // Both waits must pass: first the local recommendation is removed, then the screen finishes.
      Background.until(() -> NemoManagers.recommendFriendManager.findRecommendFriendById(bob.uid) == null);
      Background.until(profile::isFinishing);
      // The whole response, fetched with size 1000, is turned into a string, and the ternary turns
      // contains into 0 or 1 so a failure reports a count.
      assertEquals(0, bob.rest("friendService/listRecommendPals", "size", "1000").toString().contains(bob.uid) ? 1 : 0);
    }
  }

  private static int positionOf(ListAdapter adapter, String uid) {
    // The adapter is checked for null because this runs inside polling, before the list may have
    // an adapter.
    for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
      if (adapter.getItem(i) instanceof RecommendFriendDto && uid.equals(((RecommendFriendDto) adapter.getItem(i)).getUid())) {
        return i;
      }
    }
    return -1;
  }
}
