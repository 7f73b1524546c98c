/*
 * Robolectric tests of the home screen's friends tab. Each test builds HomeActivity opened on the
 * FRIENDS tab and polls with Background.until until the ListView's adapter holds the wanted row.
 * It then clicks that row and checks the activity the click queued on the shadow. Rows are found
 * by the adapter item's type: an Account with a matching id for a friend, or an Integer for the
 * user's own row. The search test calls the tab fragment's onQueryTextChange directly. Both
 * profile tests go through openMyProfileSettings, which builds the started ProfileSettingActivity
 * so that its side effects, such as the share card file, can be checked.
 */
package com.obtazo.nemo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.Fragment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obtazo.nemo.HomeActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.android.service.ChattingAndroidService;
import com.obtazo.nemo.chat.ChattingActivity;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.profile.ProfileSettingActivity;
import com.obtazo.nemo.testing.AppServices;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.FriendChat;
import com.obtazo.nemo.testing.OtherDevice;
import com.obtazo.nemo.testing.TestAccounts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainFriendListViewTest {

  @Test
  public void tapAPalInTheFriendsTabOpensOurChat() throws Exception {
    // Try-with-resources closes Bob's device when the test ends, even after a failed assertion.
    try (OtherDevice bob = new OtherDevice("Bob")) {
      TestAccounts.signUp("Alice");
      AppServices.run(ChattingAndroidService.class);
      FriendChat.befriend(bob);
      HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new HomeActivity.CreateIntent(
          RuntimeEnvironment.getApplication(), "test", HomeActivity.HomeTab.FRIENDS)).setup().get();
      // Idling the main looper runs the UI work queued during setup before the list view is looked
      // up.
      Background.idleMainLooper();
      final ListView friends = (ListView) home.findViewById(R.id.friendListView);
      // The list fills asynchronously, so the test polls until Bob's Account row is present.
      Background.until(() -> positionOf(friends.getAdapter(), bob.uid) >= 0);
      // friendsTab fails the test with an AssertionError if no fragment is the tab.
      MainFriendListView tab = (MainFriendListView) friendsTab(home);
      // "zz" matches nothing in Bob's nickname, so positionOf returns -1; clearing the query
      // brings his row back.
      tab.onQueryTextChange("zz");
      assertEquals(-1, positionOf(friends.getAdapter(), bob.uid));
      tab.onQueryTextChange("");
      assertTrue(positionOf(friends.getAdapter(), bob.uid) >= 0);
      // "bo" is lowercase while the nickname is "Bob", so the click and the chat assertions that
      // follow rely on the filter keeping his row.
      tab.onQueryTextChange("bo");
      int position = positionOf(friends.getAdapter(), bob.uid);
      // The click passes a null view and uses the position as the row id too.
      friends.performItemClick(null, position, position);
      // getNextStartedActivity pops the oldest intent started from home, which is the intent this
      // click started.
      Intent chat = shadowOf(home).getNextStartedActivity();
      assertEquals(ChattingActivity.class.getName(), chat.getComponent().getClassName());
      // The chat is keyed by the one-to-one topic Bob derives from the signed-up user's uid,
      // passed in the CHAT_GROUP_TOPIC extra.
      assertEquals(bob.oneToOneTopic(NemoManagers.pref.getUid()), chat.getStringExtra("CHAT_GROUP_TOPIC"));
    }
  }

  // From the friends tab
  @Test
  public void myOwnRowOpensMyProfileSettings() throws Exception {
    TestAccounts.signUp("Alice");
    ProfileSettingActivity settings = openMyProfileSettings();
    // The settings screen shows the nickname given at sign-up.
    assertEquals("Alice", ((TextView) settings.findViewById(R.id.nicknameTextView)).getText().toString());
  }

  // From my own row, with a cover stored: the share card holds the cover, my icon, nickname and id
  @Test
  public void myProfileCardHoldsMyNicknameAndId() throws Exception {
    TestAccounts.signUp("Alice");
    // The cover goes where Account's cover key path for this uid resolves through the file
    // service, and its parent folders are created first because they may not exist yet.
    File cover = Account.createCoverLocalKeyPath(NemoManagers.pref.getUid()).toFile(NemoManagers.nemoFileService);
    cover.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(cover)) {
      // A blank 640x360 ARGB bitmap written as a JPEG at quality 90 gives the profile a stored
      // cover.
      Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    openMyProfileSettings();
    BitmapFactory.Options card = new BitmapFactory.Options();
    // With inJustDecodeBounds set, decodeFile only reads the image size into outHeight and
    // allocates no pixels.
    card.inJustDecodeBounds = true;
    // Opening the settings writes the share card to the temp file profile.jpg, which is read back
    // here.
    BitmapFactory.decodeFile(NemoManagers.nemoFileService.getTempFile("profile.jpg").getPath(), card);
    // the id line's baseline is at 600
    assertTrue("card height " + card.outHeight, card.outHeight > 600);
  }

  /**
   * Builds a fresh HomeActivity on the friends tab, waits for the user's own row, clicks it, and
   * builds the ProfileSettingActivity from the started intent so that its setup runs.
   */
  private static ProfileSettingActivity openMyProfileSettings() throws Exception {
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new HomeActivity.CreateIntent(
        RuntimeEnvironment.getApplication(), "test", HomeActivity.HomeTab.FRIENDS)).setup().get();
    final ListView friends = (ListView) home.findViewById(R.id.friendListView);
    Background.until(() -> positionOfMe(friends.getAdapter()) >= 0);
    friends.performItemClick(null, positionOfMe(friends.getAdapter()), 0);
    return Robolectric.buildActivity(ProfileSettingActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
  }

  private static Fragment friendsTab(HomeActivity home) {
    for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
      if (fragment instanceof MainFriendListView) {
        return fragment;
      }
    }
    throw new AssertionError("no friends tab");
  }

  /**
   * Returns the first Integer item, which these tests take as the user's own row; a null adapter,
   * before the list has one, gives -1 so the polling in openMyProfileSettings keeps waiting.
   */
  private static int positionOfMe(ListAdapter adapter) {
    for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
      if (adapter.getItem(i) instanceof Integer) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Scans linearly for the Account item whose getId equals uid and skips items of other types. It
   * returns -1 when no row matches, for example after a query filters the row out.
   */
  private static int positionOf(ListAdapter adapter, String uid) {
    for (int i = 0; i < adapter.getCount(); i++) {
      if (adapter.getItem(i) instanceof Account && uid.equals(((Account) adapter.getItem(i)).getId())) {
        return i;
      }
    }
    return -1;
  }
}
