/*
 * Tests the profile screens against the server, with a second account on its own endpoint
 * connection as the peer. Most tests sign the app up, start the chat service and, where needed,
 * befriend the peer. They then open a timeline, friend-profile or home screen and drive its
 * buttons, menu items and dialogs. Each one polls until the screen finishes or the expected state
 * appears, and checks the friend manager, the preferences or the server's answer through the peer.
 * Try-with-resources closes the peer's socket after each test.
 */
package com.obtazo.nemo.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obtazo.nemo.HomeActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.android.service.ChattingAndroidService;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.message.model.InviteFriendMessage;
import com.obtazo.nemo.model.account.AccountInfoDto;
import com.obtazo.nemo.profile.ViewFriendProfileActivity;
import com.obtazo.nemo.testing.AppServices;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.FriendChat;
import com.obtazo.nemo.testing.OtherDevice;
import com.obtazo.nemo.testing.TestAccounts;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TimelineActivityTest {

  @Test
  public void addStrangerAsPalFromTheirProfile() throws Exception {
    // The peer signs up and logs in before the app signs up, so it is a stranger to Alice.
    try (OtherDevice bob = new OtherDevice("Bob")) {
      // Bob updates his own profile over his connection before the app looks him up.
      bob.rpc("accountService.updatePublicProfile", bob.uid, true);
      TestAccounts.signUp("Alice");
      AppServices.run(ChattingAndroidService.class);
      TimelineActivity timeline = Robolectric.buildActivity(TimelineActivity.class,
          TimelineActivity.createIntent(RuntimeEnvironment.getApplication(), bob.uid)).setup().get();
      // Returns once the button both exists and is visible, or fails after 30 seconds.
      Background.until(() -> {
        View add = timeline.findViewById(R.id.positiveBtn);
        return add != null && add.getVisibility() == View.VISIBLE;
      });
      timeline.findViewById(R.id.positiveBtn).performClick();
      // The click must produce an InviteFriendMessage on the one-to-one topic. The server finds or
      // creates that topic, and receive also acks the message.
      bob.receive(bob.oneToOneTopic(NemoManagers.pref.getUid()), InviteFriendMessage.class);
      Background.until(() -> NemoManagers.friendManager.findFriendByFriendId(bob.uid) != null);
      // WAIT_ACCEPT, because Bob has received the invitation but has not answered it.
      assertEquals(Account.FriendState.WAIT_ACCEPT, NemoManagers.friendManager.findFriendByFriendId(bob.uid).getFriendState());
    }
  }

  // Block
  @Test
  public void deleteAndBlockAPalFromTheirProfile() throws Exception {
    try (OtherDevice bob = new OtherDevice("Bob")) {
      TestAccounts.signUp("Alice");
      AppServices.run(ChattingAndroidService.class);
      // Bob adds Alice on the server and the app adds Bob, so both sides hold the friendship
      // before the profile opens.
      FriendChat.befriend(bob);
      TimelineActivity timeline = Robolectric.buildActivity(TimelineActivity.class,
          TimelineActivity.createIntent(RuntimeEnvironment.getApplication(), bob.uid)).setup().get();
      Background.until(() -> {
        View chat = timeline.findViewById(R.id.positiveBtn);
        return chat != null && chat.getVisibility() == View.VISIBLE;
      });
      // clickMenuItem returns true only if the activity handled the item.
      assertTrue(shadowOf(timeline).clickMenuItem(R.id.deleteItem));
      // The delete confirmation is the latest dialog. Ticking its block box is what makes the
      // expected state BLOCK rather than NONE.
      AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
      ((CheckBox) dialog.findViewById(R.id.blockCheckBox)).setChecked(true);
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      Background.until(timeline::isFinishing);
      assertEquals(Account.FriendState.BLOCK, NemoManagers.friendManager.findFriendByFriendId(bob.uid).getFriendState());
    }
  }

  // Delete, from the friends tab's profile
  @Test
  public void deleteAPalFromTheirFriendProfile() throws Exception {
    try (OtherDevice bob = new OtherDevice("Bob")) {
      TestAccounts.signUp("Alice");
      AppServices.run(ChattingAndroidService.class);
      FriendChat.befriend(bob);
      // The home screen opens straight on its FRIENDS tab.
      HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new HomeActivity.CreateIntent(
          RuntimeEnvironment.getApplication(), "test", HomeActivity.HomeTab.FRIENDS)).setup().get();
      ListView friends = (ListView) home.findViewById(R.id.friendListView);
      // positionOf stays at -1 until the list adapter holds Bob's account.
      Background.until(() -> positionOf(friends.getAdapter(), bob.uid) >= 0);
      // getView builds a fresh row for Bob's position. Clicking its icon starts the friend
      // profile, which is then read back with getNextStartedActivity.
      friends.getAdapter().getView(positionOf(friends.getAdapter(), bob.uid), null, friends)
          .findViewById(R.id.itemFriendMemberIcon).performClick();
      ViewFriendProfileActivity profile = Robolectric.buildActivity(ViewFriendProfileActivity.class,
          shadowOf(home).getNextStartedActivity()).setup().get();
      assertTrue(shadowOf(profile).clickMenuItem(R.id.deleteItem));
      ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      Background.until(profile::isFinishing);
      // The toast text is formatted with Bob's nickname.
      assertEquals(profile.getString(R.string.delete_friend_success, "Bob"), ShadowToast.getTextOfLatestToast());
      assertEquals(Account.FriendState.NONE, NemoManagers.friendManager.findFriendByFriendId(bob.uid).getFriendState());
      // Checks the server side too: the list fetched off the main thread must hold no entry for
      // Bob in the FRIEND state.
      assertTrue(Background.call(() -> NemoManagers.registrationManager.listFriendsWithState()).stream()
          .noneMatch(f -> bob.uid.equals(f.getAccount().getUid()) && "FRIEND".equals(f.getFriendState())));
    }
  }

  // A pal's profile from an old notification, after the pal was deleted
  @Test
  public void profileOfAPalNoLongerInTheListCloses() throws Exception {
    try (OtherDevice bob = new OtherDevice("Bob")) {
      TestAccounts.signUp("Alice");
      // Bob was never befriended, so the profile opened from a notification finishes within setup
      // and needs no polling.
      ViewFriendProfileActivity profile = Robolectric.buildActivity(ViewFriendProfileActivity.class,
          ViewFriendProfileActivity.createIntentFromNotification(RuntimeEnvironment.getApplication(), bob.uid)).setup().get();
      assertTrue(profile.isFinishing());
    }
  }

  /**
   * Returns the first index whose item is an Account with the given id. It returns -1 while the
   * adapter is null or holds no match, for example an empty list.
   */
  private static int positionOf(ListAdapter adapter, String uid) {
    for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
      if (adapter.getItem(i) instanceof Account && uid.equals(((Account) adapter.getItem(i)).getId())) {
        return i;
      }
    }
    return -1;
  }

  @Test
  public void editMyDescriptionFromMyProfile() throws Exception {
    // Only the app's own profile is involved, so no peer or chat service is set up.
    TestAccounts.signUp("Alice");
    TimelineActivity timeline = Robolectric.buildActivity(TimelineActivity.class,
        TimelineActivity.createIntent(RuntimeEnvironment.getApplication(), NemoManagers.pref.getUid())).setup().get();
    // On the app's own profile the button only has to exist, not be visible.
    Background.until(() -> timeline.findViewById(R.id.positiveBtn) != null);
    assertTrue(shadowOf(timeline).clickMenuItem(R.id.editDescriptionItem));
    Intent edit = shadowOf(timeline).getNextStartedActivity();
    EditUserDescriptionActivity editor = Robolectric.buildActivity(EditUserDescriptionActivity.class, edit).setup().get();
    ((EditText) editor.findViewById(R.id.userDescriptionEditText)).setText("Hello, pals");
    assertTrue(shadowOf(editor).clickMenuItem(R.id.sendItem));
    Background.until(editor::isFinishing);
    AtomicReference<AccountInfoDto> info = new AtomicReference<>();
    // The answer arrives through a callback, so the reference is polled until it is set.
    NemoManagers.accountDaemon.getAccountInfoByUid(NemoManagers.pref.getUid()).consume(info::set);
    Background.until(() -> info.get() != null);
    assertEquals("Hello, pals", info.get().getDescription());
  }

  // Nickname
  @Test
  public void changeMyNicknameFromMyProfile() throws Exception {
    try (OtherDevice bob = new OtherDevice("Bob")) {
      TestAccounts.signUp("Alice");
      AppServices.run(ChattingAndroidService.class);
      TimelineActivity timeline = Robolectric.buildActivity(TimelineActivity.class,
          TimelineActivity.createIntent(RuntimeEnvironment.getApplication(), NemoManagers.pref.getUid())).setup().get();
      Background.until(() -> timeline.findViewById(R.id.positiveBtn) != null);
      assertTrue(shadowOf(timeline).clickMenuItem(R.id.editNicknameItem));
      AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
      ((EditText) dialog.findViewById(R.id.editNicknameEditText)).setText(" Alicia ");
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      Background.until(timeline::isFinishing);
      assertEquals("Alicia", NemoManagers.pref.getNickname());
      // Bob reads the nickname from the server over REST, so the change must have reached the
      // server and not only the local preferences.
      assertEquals("Alicia", bob.rest("accountService/findAccountByUid", "uid", NemoManagers.pref.getUid())
          .get("nickname").getTextValue());
    }
  }
}
