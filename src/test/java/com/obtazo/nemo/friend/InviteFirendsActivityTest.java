/*
 * Robolectric tests that walk through the ways to find or invite friends, one flow per test. Each
 * test signs up the app's own account with TestAccounts, and some also create a second account on
 * an OtherDevice. Each screen is built from the intent that the previous screen queued on its
 * shadow. Background polls or idles until asynchronous work has landed. rowWithText and hasText
 * find list rows by their exact visible text. Each flow ends with an assertion on the last started
 * intent, on the invite list, or on a message that the other device receives.
 */
package com.obtazo.nemo.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obtazo.nemo.HomeActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.android.service.ChattingAndroidService;
import com.obtazo.nemo.friend.model.QrCodeFriendUrl;
import com.obtazo.nemo.friend.twitter.LoginToTwitterActivity;
import com.obtazo.nemo.friend.twitter.TwitterFriend;
import com.obtazo.nemo.friend.twitter.TwitterFriendListActivity;
import com.obtazo.nemo.message.model.InviteFriendMessage;
import com.obtazo.nemo.qrcode.view.BarcodeScannerActivity;
import com.obtazo.nemo.testing.AppServices;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.OtherDevice;
import com.obtazo.nemo.testing.TestAccounts;
import com.obtazo.nemo.timeline.TimelineActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class InviteFirendsActivityTest {

  /**
   * Bob owns a Pal+ ID. Alice reaches the search screen through the first row of her friends tab
   * and then the invite screen, and searching for that ID must open Bob's timeline.
   */
  @Test
  public void findAPalByPalPlusIdFromTheInviteScreen() throws Exception {
    try (OtherDevice bob = new OtherDevice("Bob")) {
      // The ID is "bob" plus the first eight characters of Bob's uid, so a uid starting "1a2b3c4d"
      // gives "bob1a2b3c4d". substring throws if the uid is shorter than eight characters.
      String palPlusId = "bob" + bob.uid.substring(0, 8);
      bob.rest("accountService/createPalPlusId", "palPlusId", palPlusId, "password", "secret1");
      TestAccounts.signUp("Alice");
      HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new HomeActivity.CreateIntent(
          RuntimeEnvironment.getApplication(), "test", HomeActivity.HomeTab.FRIENDS)).setup().get();
      Background.idleMainLooper();
      ListView friends = (ListView) home.findViewById(R.id.friendListView);
      // getView builds row 0 straight from the adapter with no layout pass. This checks that the
      // first entry of the friends tab is the add-pal entry.
      assertTrue(hasText(friends.getAdapter().getView(0, null, friends), home.getString(R.string.invite_add_pal)));
      // A click at position 0 with a null view is enough for the list's item listener. The home
      // screen should then queue the invite screen's intent.
      friends.performItemClick(null, 0, 0);
      Intent invite = shadowOf(home).getNextStartedActivity();
      InviteFirendsActivity inviteScreen = Robolectric.buildActivity(InviteFirendsActivity.class, invite).setup().get();
      Background.idleMainLooper();
      RecyclerView rows = (RecyclerView) inviteScreen.findViewById(R.id.listView);
      rowWithText(rows, inviteScreen.getString(R.string.search_id_title)).performClick();
      SearchPalPlusIdActivity search = Robolectric.buildActivity(SearchPalPlusIdActivity.class,
          shadowOf(inviteScreen).getNextStartedActivity()).setup().get();
      ((EditText) search.findViewById(R.id.searchPalPlusIdEditText)).setText(palPlusId.toUpperCase());
      search.findViewById(R.id.searchFriendBtn).performClick();
      // The search answers asynchronously. peekNextStartedActivity leaves the intent in the queue,
      // so the next line can still take it.
      Background.until(() -> shadowOf(search).peekNextStartedActivity() != null);
      Intent profile = shadowOf(search).getNextStartedActivity();
      assertEquals(TimelineActivity.class.getName(), profile.getComponent().getClassName());
      assertEquals(bob.uid, profile.getStringExtra("uid"));
    }
  }

  // QR code
  @Test
  public void findAPalByScanningTheirQrCode() throws Exception {
    try (OtherDevice bob = new OtherDevice("Bob")) {
      // Reads the username field from the account-lookup reply. The username is needed to build
      // the profile URL that a scanned QR code would carry.
      String username = bob.rest("accountService/findAccountByUid", "uid", bob.uid).get("username").getTextValue();
      TestAccounts.signUp("Alice");
      AppServices.run(ChattingAndroidService.class);
      FriendQrCodeActivity qr = Robolectric.buildActivity(FriendQrCodeActivity.class).setup().get();
      qr.findViewById(R.id.openBarcodeScanner).performClick();
      Intent scan = shadowOf(qr).getNextStartedActivity();
      assertEquals(BarcodeScannerActivity.class.getName(), scan.getComponent().getClassName());
      // Feeds the scanner's result back as RESULT_OK with Bob's friend URL under the scanner's
      // result key. The QR screen reacts by starting the profile-URL search used below.
      shadowOf(qr).receiveResult(scan, Activity.RESULT_OK,
          new Intent().putExtra(BarcodeScannerActivity.SCANNED_TEXT_RESULT_KEY, new QrCodeFriendUrl(username).toUrl()));
      SearchProfileUrlActivity search = Robolectric.buildActivity(SearchProfileUrlActivity.class,
          shadowOf(qr).getNextStartedActivity()).setup().get();
      Background.until(() -> shadowOf(search).peekNextStartedActivity() != null);
      assertEquals(bob.uid, shadowOf(search).getNextStartedActivity().getStringExtra("uid"));
    }
  }

  // Twitter: sign in to Twitter from the invite screen, see the Twitter friends who use the app
  // and invite one.
  @Test
  public void findAndInviteTwitterFriendsFromTheInviteScreen() throws Exception {
    try (OtherDevice ben = new OtherDevice("Ben")) {
      // Ben's account is linked to Twitter through an RPC, so Ben should appear among Ada's
      // Twitter friends as someone who already uses the app.
      ben.rpc("accountService.connectTwitter", ben.uid, 7100002L, "en");
      TestAccounts.signUp("Ada");
      AppServices.run(ChattingAndroidService.class);
      InviteFirendsActivity inviteScreen = Robolectric.buildActivity(InviteFirendsActivity.class).setup().get();
      Background.idleMainLooper();
      rowWithText((RecyclerView) inviteScreen.findViewById(R.id.listView),
          inviteScreen.getString(R.string.find_friends_on_twitter)).performClick();
      LoginToTwitterActivity login = Robolectric.buildActivity(LoginToTwitterActivity.class,
          shadowOf(inviteScreen).getNextStartedActivity()).setup().get();
      // The login screen's content view holds the WebView as its first child. The cast fails if
      // the layout changes.
      WebView page = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
      // The authorise page is loaded asynchronously. The sign-in below needs the URL that was
      // actually loaded.
      Background.until(() -> shadowOf(page).getLastLoadedUrl() != null);
      // the user signs in on the authorise page, which answers with the app's callback
      HttpURLConnection signIn = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl() + "&screen_name=ada_t")
          .openConnection();
      // Redirects are not followed, so the 302 reply stays visible and its Location header, the
      // app's callback, can be handed to the WebViewClient by hand.
      signIn.setInstanceFollowRedirects(false);
      assertEquals(302, signIn.getResponseCode());
      // The client must claim the callback URL, returning true, instead of letting the WebView
      // load it.
      assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, signIn.getHeaderField("Location")));
      // Once login completes the login activity finishes, and its last started intent is the
      // Twitter friend list.
      Background.until(login::isFinishing);
      TwitterFriendListActivity list = Robolectric.buildActivity(TwitterFriendListActivity.class,
          shadowOf(login).getNextStartedActivity()).setup().get();
      ListView friends = (ListView) list.findViewById(R.id.twitterFriendListView);
      // The list expects exactly two friends. Ben, who has an app account, comes first, and the
      // screen name "cleo_t" comes second, as the two asserts below check.
      Background.until(() -> friends.getAdapter().getCount() == 2);
      TwitterFriend first = (TwitterFriend) friends.getAdapter().getItem(0);
      assertEquals(ben.uid, first.getAccount().getUid());
      assertEquals("cleo_t", ((TwitterFriend) friends.getAdapter().getItem(1)).getScreenName());
      friends.performItemClick(null, 0, 0);
      ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      ben.receive(ben.oneToOneTopic(NemoManagers.pref.getUid()), InviteFriendMessage.class);
      // After the invite the list drops to one entry.
      Background.until(() -> friends.getAdapter().getCount() == 1);
    }
  }

  // With a Pal+ ID of my own, the invite sent through another app (WhatsApp) names that ID.
  @Test
  public void inviteThroughAnotherAppNamesMyPalPlusId() throws Exception {
    TestAccounts.signUp("Alice");
    // Uses the same ID scheme as Bob's: "alice" plus the first eight characters of the uid.
    String palPlusId = "alice" + NemoManagers.pref.getUid().substring(0, 8);
    NemoManagers.accountDaemon.createPalPlusId(palPlusId, "secret1");
    // createPalPlusId finishes in the background. The invite text is only checked once the
    // preference holds the new ID.
    Background.until(() -> palPlusId.equals(NemoManagers.pref.getPalPlusId()));
    // Registers an installed package with a label and one activity that accepts ACTION_SEND of
    // text/plain in the default category. A query for apps that can share text then finds it.
    PackageInfo whatsApp = new PackageInfo();
    whatsApp.packageName = "com.whatsapp";
    whatsApp.applicationInfo = new ApplicationInfo();
    whatsApp.applicationInfo.packageName = whatsApp.packageName;
    whatsApp.applicationInfo.nonLocalizedLabel = "WhatsApp";
    ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    packages.installPackage(whatsApp);
    ComponentName send = new ComponentName(whatsApp.packageName, "com.whatsapp.ContactPicker");
    IntentFilter text = new IntentFilter(Intent.ACTION_SEND);
    text.addCategory(Intent.CATEGORY_DEFAULT);
    text.addDataType("text/plain");
    packages.addActivityIfNotPresent(send);
    packages.addIntentFilterForActivity(send, text);

    InviteFirendsActivity inviteScreen = Robolectric.buildActivity(InviteFirendsActivity.class).setup().get();
    RecyclerView rows = (RecyclerView) inviteScreen.findViewById(R.id.listView);
    // The expected row text is the invite_friends_using format filled with the package's label.
    String row = String.format(inviteScreen.getString(R.string.invite_friends_using), "WhatsApp");
    // the rows for installed apps are added once the background lookup ends
    Background.until(() -> {
      // measure(0, 0) is an unspecified measure spec. The 480x4000 layout gives the rows room to
      // bind, and it is repeated on each poll because the rows appear only later.
      rows.measure(0, 0);
      rows.layout(0, 0, 480, 4000);
      return hasText(rows, row);
    });
    rowWithText(rows, row).performClick();
    // The started share intent carries the invite text in EXTRA_TEXT. Passing the text as the
    // assertion message shows it if the ID is missing.
    String invite = shadowOf(inviteScreen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    assertTrue(invite, invite.contains(palPlusId));
  }

  /**
   * Returns the first attached row holding a TextView whose text matches exactly. Only rows laid
   * out inside the 4000-pixel height are searched, and the AssertionError names the missing text.
   */
  private static View rowWithText(RecyclerView rows, String text) {
    rows.measure(0, 0);
    rows.layout(0, 0, 480, 4000);
    for (int i = 0; i < rows.getChildCount(); i++) {
      if (hasText(rows.getChildAt(i), text)) {
        return rows.getChildAt(i);
      }
    }
    throw new AssertionError("no row " + text);
  }

  /**
   * Depth-first search. A TextView matches only on an exact string equal, so "Invite" does not
   * match "Invite friends". Views that are neither a TextView nor a ViewGroup give false.
   */
  private static boolean hasText(View view, String text) {
    if (view instanceof TextView) {
      return text.equals(((TextView) view).getText().toString());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        if (hasText(((ViewGroup) view).getChildAt(i), text)) {
          return true;
        }
      }
    }
    return false;
  }
}
