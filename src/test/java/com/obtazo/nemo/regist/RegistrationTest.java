/*
 * Robolectric tests of sign-up through a phone and SMS pincode, through Facebook, through Google,
 * of the friend import after sign-up, and of a wrong pincode. Robolectric does not start
 * activities on its own, so each step builds the next screen from the intent the previous screen
 * started. awaitStarted and awaitStartedForResult poll the caller's shadow for the next intent
 * aimed at the wanted class, and start builds that activity and idles the looper. returnResult
 * hands a finished child's result code and intent back to its parent. restore runs the
 * RestoreDataActivity that a sign-up screen opens for a result, and the account state is then read
 * from NemoManagers.pref.
 */
package com.obtazo.nemo.regist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.TestUser;
import com.google.android.gms.auth.api.signin.SignInActivity;
import com.obtazo.nemo.HomeActivity;
import com.obtazo.nemo.IntroActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.android.service.ChattingAndroidService;
import com.obtazo.nemo.forum.SuggestBoardListActivity;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.model.account.ProfileDto;
import com.obtazo.nemo.testing.AppServices;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.OtherDevice;
import com.obtazo.nemo.testing.TestAccounts;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

  // Intro pages, region picker, pincode the user has sent to themselves, restore, the friend
  // import steps and the icon screen skipped, then home.
  @Test
  public void registersWithPhoneAndPincode() throws Exception {
    // The phone screen is built with no intent and opens the intro for a result when it starts.
    InputPhoneNumberActivity phone = Robolectric.buildActivity(InputPhoneNumberActivity.class).setup().get();
    IntentForResult intro = awaitStartedForResult(IntroActivity.class, phone);
    IntroActivity introActivity = start(IntroActivity.class, intro.intent);
    // Four presses page through the intro, and returnResult then asserts that the intro has
    // finished.
    for (int page = 0; page < 4; page++) {
      introActivity.findViewById(R.id.introStartBtn).performClick();
    }
    returnResult(phone, intro, introActivity);

    phone.findViewById(R.id.selectedRegionCode).performClick();
    IntentForResult region = awaitStartedForResult(SelectRegionActivity.class, phone);
    SelectRegionActivity regions = start(SelectRegionActivity.class, region.intent);
    ListView list = (ListView) regions.findViewById(R.id.regionsListView);
    // Walks the region list's map items until countryCode is "886"; an absent code runs past the
    // end of the list and fails the test.
    int taiwan = 0;
    while (!"886".equals(((Map<?, ?>) list.getItemAtPosition(taiwan)).get("countryCode"))) {
      taiwan++;
    }
    list.performItemClick(null, taiwan, taiwan);
    returnResult(phone, region, regions);
    // The chosen region shows as its dialing code with a plus sign.
    assertEquals("+886", ((EditText) phone.findViewById(R.id.selectedRegionCode)).getText().toString());

    String number = TestAccounts.newPhoneNumber();
    ((EditText) phone.findViewById(R.id.phoneNumberEditText)).setText(number);
    ((EditText) phone.findViewById(R.id.nicknameEditText)).setText("Alice");
    phone.findViewById(R.id.applyPincodeBtn).performClick();
    IntentForResult pincodeStart = awaitStartedForResult(InputPincodeActivity.class, phone);
    InputPincodeActivity pincode = start(InputPincodeActivity.class, pincodeStart.intent);
    // The user sends the pincode SMS themselves, and ShadowSmsManager records the last message
    // sent.
    pincode.findViewById(R.id.sendSmsBtn).performClick();
    ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
    Background.until(() -> sms.getLastSentTextMessageParams() != null);
    // The destination is the dialing code followed by the number exactly as entered.
    assertEquals("+886" + number, sms.getLastSentTextMessageParams().getDestinationAddress());
    // Only the digits of the SMS text are kept, so a text such as "Code: 1234" yields "1234".
    String code = sms.getLastSentTextMessageParams().getText().replaceAll("\\D", "");
    ((EditText) pincode.findViewById(R.id.pincodeEditText)).setText(code);
    pincode.findViewById(R.id.applyAccountBtn).performClick();
    restore(pincode);
    returnResult(phone, pincodeStart, pincode);

    assertTrue(NemoManagers.pref.isAccountExists());
    // The contacts import screen is started from the phone screen once the pincode screen has
    // returned.
    ImportContactsActivity contacts = start(ImportContactsActivity.class, phone);
    contacts.findViewById(R.id.skipBtn).performClick();
    // Skipping contacts starts the Facebook import, whose intent is taken from the contacts
    // screen's shadow.
    ImportFacebookFriendsActivity facebook = start(ImportFacebookFriendsActivity.class, shadowOf(contacts).getNextStartedActivity());
    facebook.findViewById(R.id.skipBtn).performClick();
    SelectMyAccountIconActivity icon = start(SelectMyAccountIconActivity.class, facebook);
    icon.findViewById(R.id.skipBtn).performClick();
    // Skipping the icon screen leads to home, which completes the phone path.
    assertStarted(HomeActivity.class, icon);
    assertEquals("Alice", NemoManagers.pref.getNickname());
    // The phone path leaves the phone marked as connected, unlike the Facebook and Google paths.
    assertTrue(NemoManagers.pref.isPhoneConnected());
  }

  // "skip phone", sign in with Facebook, restore, home; the Facebook friends already on the
  // app are imported in the background.
  @Test
  public void signsUpWithFacebook() throws Exception {
    // The friend is set up before sign-up, so he is already on the app when the background import
    // runs.
    OtherDevice friend = facebookFriendOnTheApp("100000000000002");
    AlternativeRegistrationActivity alternative = skipPhone();
    alternative.findViewById(R.id.signUpWithFacebookBtn).performClick();
    CreateProfileWithFacebookActivity facebook = start(CreateProfileWithFacebookActivity.class, alternative);
    restore(facebook);
    assertStarted(HomeActivity.class, facebook);
    assertTrue(NemoManagers.pref.isAccountExists());
    // The stored Facebook uid is the Facebook SDK test user's id.
    assertEquals(TestUser.ID, NemoManagers.pref.getFbuid());
    AppServices.run(ChattingAndroidService.class);
    // The import runs once the chatting service is running, and awaitFriend waits for its
    // notification.
    awaitFriend(friend.uid);
  }

  // "skip phone", sign in with Google, restore, then the suggested boards.
  @Test
  public void signsUpWithGoogle() throws Exception {
    AlternativeRegistrationActivity alternative = skipPhone();
    alternative.findViewById(R.id.signUpWithGoogleBtn).performClick();
    // Google's SignInActivity is opened for a result; it is built, and its result is handed back
    // so that the alternative screen goes on.
    IntentForResult signIn = awaitStartedForResult(SignInActivity.class, alternative);
    returnResult(alternative, signIn, start(SignInActivity.class, signIn.intent));
    CreateProfileWithGoogleActivity google = start(CreateProfileWithGoogleActivity.class, alternative);
    restore(google);
    // The Google path ends on the suggested boards instead of home.
    assertStarted(SuggestBoardListActivity.class, google);
    assertTrue(NemoManagers.pref.isAccountExists());
    assertEquals("Test User", NemoManagers.pref.getNickname());
  }

  // Right after sign-up, import contacts (none here), then the Facebook friends on the app.
  // The account is the Facebook test user's (the server keeps one account per Facebook user).
  @Test
  public void importsFriendsAfterSignUp() throws Exception {
    // The profile is made directly on a background thread, skipping the sign-up screens.
    ProfileDto profile = Background.call(() -> NemoManagers.registrationDaemon.findOrCreateProfileWithFacebook(
        TestUser.ID, TestUser.TOKEN, "Test User", "female", "01/01/1990", "en_US"));
    NemoManagers.registrationDaemon.finishRegistration(profile);
    AppServices.run(ChattingAndroidService.class);
    OtherDevice friend = facebookFriendOnTheApp("100000000000003");
    // An empty intent is enough to build the contacts screen.
    ImportContactsActivity contacts = start(ImportContactsActivity.class, new Intent());
    contacts.findViewById(R.id.okBtn).performClick();
    // Polls until the alert reports that no address book friends were found; its positive button
    // then moves on to the Facebook import.
    Background.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && contacts.getString(R.string
        .import_address_book_found_zero_friend).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ImportFacebookFriendsActivity facebook = start(ImportFacebookFriendsActivity.class, shadowOf(contacts).getNextStartedActivity());
    facebook.findViewById(R.id.okBtn).performClick();
    // The Facebook import screen finishes after OK, and the icon screen is the next one it starts.
    Background.until(facebook::isFinishing);
    assertStarted(SelectMyAccountIconActivity.class, facebook);
    awaitFriend(friend.uid);
  }

  // A wrong pincode is refused with a message and the pincode screen stays open.
  @Test
  public void wrongPincodeIsRefused() throws Exception {
    String number = TestAccounts.newPhoneNumber();
    String code = Background.call(() -> {
      NemoManagers.registrationDaemon.requestPincode(number, "TW");
      return NemoManagers.registrationManager.getPincodeForSendSms(number, "TW", NemoManagers.pref.getToken());
    });
    InputPincodeActivity pincode = start(InputPincodeActivity.class, new Intent(RuntimeEnvironment.getApplication(),
        InputPincodeActivity.class).putExtra(InputPincodeActivity.PARAM_PHONE_NUMBER, number)
        .putExtra(InputPincodeActivity.PARAM_COUNTRY_CODE_ISO3166, "TW")
        .putExtra(InputPincodeActivity.PARAM_NICKNAME, "Alice"));
    ((EditText) pincode.findViewById(R.id.pincodeEditText)).setText(String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
    pincode.findViewById(R.id.applyAccountBtn).performClick();
    // The refusal is shown as a toast with the invalid_pincode text.
    Background.until(() -> pincode.getString(R.string.invalid_pincode).equals(ShadowToast.getTextOfLatestToast()));
    assertFalse(pincode.isFinishing());
    assertFalse(NemoManagers.pref.isAccountExists());
  }

  /** Another user of the app whose Facebook account is a friend of the test user's. */
  private static OtherDevice facebookFriendOnTheApp(String fbuid) throws Exception {
    OtherDevice friend = new OtherDevice("Bob Test");
    // Connects the other device's account to the given Facebook id through an RPC.
    friend.rpc("accountService.connectFacebook", friend.uid, fbuid);
    return friend;
  }

  /** Waits for the import's last step, the new-friend notification, and finds the friend saved. */
  private static void awaitFriend(String uid) throws Exception {
    NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.NOTIFICATION_SERVICE);
    // Waits until at least one notification is posted, then expects the friend to be saved in the
    // FRIEND state.
    Background.until(() -> shadowOf(notifications).size() > 0);
    assertEquals(Account.FriendState.FRIEND, NemoManagers.friendManager.findFriendByFriendId(uid).getFriendState());
  }

  private static AlternativeRegistrationActivity skipPhone() throws Exception {
    InputPhoneNumberActivity phone = Robolectric.buildActivity(InputPhoneNumberActivity.class).setup().get();
    // Skipping phone registration starts the alternative registration screen, which is returned
    // built.
    phone.findViewById(R.id.skipPhoneRegistrationBtn).performClick();
    return start(AlternativeRegistrationActivity.class, phone);
  }

  /** Runs the restore screen the activity opened and hands its result back. */
  private static void restore(Activity caller) throws Exception {
    IntentForResult restoreStart = awaitStartedForResult(RestoreDataActivity.class, caller);
    RestoreDataActivity restore = start(RestoreDataActivity.class, restoreStart.intent);
    Background.until(restore::isFinishing);
    returnResult(caller, restoreStart, restore);
  }

  private static void assertStarted(Class<? extends Activity> expected, Activity from) throws Exception {
    // The intent that was found is dropped; only its arrival matters here.
    awaitStarted(expected, from);
  }

  /** The next activity of the type started (the started list is the app's, other entries are skipped). */
  static Intent awaitStarted(Class<? extends Activity> type, Activity from) throws Exception {
    // Each poll pops one intent from the caller's started queue, so intents for other classes are
    // discarded for good while the test waits.
    AtomicReference<Intent> next = new AtomicReference<>();
    Background.until(() -> {
      next.set(shadowOf(from).getNextStartedActivity());
      return next.get() != null && next.get().getComponent().getClassName().equals(type.getName());
    });
    return next.get();
  }

  static IntentForResult awaitStartedForResult(Class<? extends Activity> type, Activity from) throws Exception {
    // Works like awaitStarted, but on the caller's queue of activities started for a result, and
    // it returns the request so that a result can be sent back.
    AtomicReference<IntentForResult> next = new AtomicReference<>();
    Background.until(() -> {
      next.set(shadowOf(from).getNextStartedActivityForResult());
      return next.get() != null && next.get().intent.getComponent().getClassName().equals(type.getName());
    });
    return next.get();
  }

  static <T extends Activity> T start(Class<T> type, Activity from) throws Exception {
    // Waits for the caller to start the type, then builds the activity from that intent.
    return start(type, awaitStarted(type, from));
  }

  static <T extends Activity> T start(Class<T> type, Intent intent) {
    T activity = Robolectric.buildActivity(type, intent).setup().get();
    // Idling runs the work that the activity's setup posted to the main looper.
    Background.idleMainLooper();
    return activity;
  }

  static void returnResult(Activity parent, IntentForResult started, Activity child) {
    // The child must already be finishing; its result code and intent are then delivered to the
    // parent as the answer to the request, and the looper is idled.
    assertTrue(child.isFinishing());
    shadowOf(parent).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    Background.idleMainLooper();
  }
}
