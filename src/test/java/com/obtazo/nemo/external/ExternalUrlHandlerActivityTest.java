package com.obtazo.nemo.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.obtazo.nemo.HomeActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.model.friend.FriendDto;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.TestAccounts;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExternalUrlHandlerActivityTest {

  // S12: a channel link opened in another app subscribes to the channel.
  @Test
  public void channelLinkSubscribes() throws Exception {
    TestAccounts.signUp("Reader");
    Activity handler = open("cubie://external/channel/nemonews");
    Background.until(handler::isFinishing);
    List<FriendDto> friends = Background.call(() -> NemoManagers.registrationManager.listFriendsWithState());
    assertEquals(1, friends.size());
    assertEquals("Nemo News", friends.get(0).getAccount().getNickname());
    assertTrue(friends.get(0).getAccount().isBroadcaster());
  }

  // An unknown channel is refused with a message; other external links open home.
  @Test
  public void unknownChannelIsRefusedAndOtherLinksOpenHome() throws Exception {
    TestAccounts.signUp("Reader");
    Activity unknown = open("cubie://external/channel/nosuchchannel");
    Background.until(unknown::isFinishing);
    assertEquals(unknown.getString(R.string.pub_channel_subscribe_fail), ShadowToast.getTextOfLatestToast());
    Activity other = open("cubie://external/somewhere");
    assertTrue(other.isFinishing());
    assertEquals(HomeActivity.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
  }

  /** Opens the link as another app would: the activity the manifest resolves the VIEW intent to. */
  private static Activity open(String link) throws Exception {
    Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
    ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
    view.setClassName(target.activityInfo.packageName, target.activityInfo.name);
    return Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), view).setup().get();
  }
}
