/*
 * Opens custom-scheme links the way another app would, and checks where they lead. A channel link
 * subscribes the account to a broadcaster channel, which then shows up in the server's friend list
 * and in the local friend store. Unsubscribing from the channel's timeline menu clears both. An
 * unknown channel link shows a failure toast, and a link outside the channel path sends the user
 * home. open resolves each link through the package manager, so the manifest's intent filters
 * decide which activity receives it.
 */
package com.obtazo.nemo.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.obtazo.nemo.HomeActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.android.service.ChattingAndroidService;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.model.friend.FriendDto;
import com.obtazo.nemo.testing.AppServices;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.TestAccounts;
import com.obtazo.nemo.timeline.TimelineActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExternalUrlHandlerActivityTest {

  // A channel link opened in another app subscribes to the channel; the app then holds the
  // channel, and unsubscribing from its timeline drops it in the app and on the server.
  @Test
  public void channelLinkSubscribes() throws Exception {
    TestAccounts.signUp("Reader");
    AppServices.run(ChattingAndroidService.class);
    Activity handler = open("cubie://external/channel/nemonews");
    Background.until(handler::isFinishing);
    // The server's list is read first. The local friend record arrives separately, so the test
    // waits for it before checking its flags.
    List<FriendDto> friends = Background.call(() -> NemoManagers.registrationManager.listFriendsWithState());
    assertEquals(1, friends.size());
    assertEquals("Nemo News", friends.get(0).getAccount().getNickname());
    assertTrue(friends.get(0).getAccount().isBroadcaster());
    String channelUid = friends.get(0).getAccount().getUid();
    Background.until(() -> NemoManagers.friendManager.findFriendByFriendId(channelUid) != null
        && NemoManagers.friendManager.findFriendByFriendId(channelUid).isFriend());
    assertTrue(NemoManagers.friendManager.findFriendByFriendId(channelUid).isBroadcaster());
    TimelineActivity timeline = Robolectric.buildActivity(TimelineActivity.class,
        TimelineActivity.createIntent(RuntimeEnvironment.getApplication(), channelUid)).setup().get();
    // The enter button's label is checked only after the button has become visible.
    Background.until(() -> {
      View enter = timeline.findViewById(R.id.positiveBtn);
      return enter != null && enter.getVisibility() == View.VISIBLE;
    });
    assertEquals(timeline.getString(R.string.enter_channel), ((TextView) timeline.findViewById(R.id.positiveBtn)).getText().toString());
    shadowOf(timeline).clickMenuItem(R.id.unsubscribeItem);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Background.until(timeline::isFinishing);
    // After unsubscribing, the local record is kept with state NONE rather than removed, while the
    // server's list becomes empty.
    assertEquals(Account.FriendState.NONE, NemoManagers.friendManager.findFriendByFriendId(channelUid).getFriendState());
    assertTrue(Background.call(() -> NemoManagers.registrationManager.listFriendsWithState()).isEmpty());
  }

  // An unknown channel is refused with a message; other external links open home.
  @Test
  public void unknownChannelIsRefusedAndOtherLinksOpenHome() throws Exception {
    TestAccounts.signUp("Reader");
    Activity unknown = open("cubie://external/channel/nosuchchannel");
    Background.until(unknown::isFinishing);
    assertEquals(unknown.getString(R.string.pub_channel_subscribe_fail), ShadowToast.getTextOfLatestToast());
    Activity other = open("cubie://external/somewhere");
    // This link finishes during setup itself, with no wait, and the activity it starts next is
    // home.
    assertTrue(other.isFinishing());
    assertEquals(HomeActivity.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
  }

  /** Opens the link as another app would: the activity the manifest resolves the VIEW intent to. */
  private static Activity open(String link) throws Exception {
    // The BROWSABLE category matches how a browser sends links, so only activities whose filters
    // allow that category can be resolved.
    Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
    ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
    // The resolved component is set on the intent, so the activity receives an explicit intent
    // that names it. Loading the class by name means the test hard-codes no handler class.
    view.setClassName(target.activityInfo.packageName, target.activityInfo.name);
    return Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), view).setup().get();
  }
}
