/*
 * Robolectric tests of connecting a phone number to an account created through Google sign-in.
 * Both tests create the profile with findOrCreateProfileWithGoogle, wait for its callback to fill
 * an AtomicReference, finish registration and start the chatting service. The first test goes
 * through ConnectPhoneActivity and then ConnectPhonePincodeActivity, reading the pincode from
 * registrationManager on a background thread. The second test opens the pincode screen directly
 * with a number that another account already owns, and expects an alert that names that owner.
 */
package com.obtazo.nemo.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.android.service.ChattingAndroidService;
import com.obtazo.nemo.model.account.ProfileDto;
import com.obtazo.nemo.testing.AppServices;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.TestAccounts;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConnectPhoneTest {

  // An account made without a phone (Google) connects one with the SMS pincode.
  @Test
  public void connectsPhoneWithPincode() throws Exception {
    // The callback may run off the test thread, so it stores the result in an AtomicReference that
    // the test then polls.
    AtomicReference<ProfileDto> profile = new AtomicReference<>();
    // A random UUID after the "s6-" prefix makes the Google id new on each run, so a profile is
    // created rather than found.
    NemoManagers.registrationDaemon.findOrCreateProfileWithGoogle("s6-" + UUID.randomUUID(), "Phoneless")
        .consume(profile::set);
    Background.until(() -> profile.get() != null);
    NemoManagers.registrationDaemon.finishRegistration(profile.get());
    AppServices.run(ChattingAndroidService.class);
    // Precondition: an account made through Google starts with no phone connected.
    assertEquals(false, NemoManagers.pref.isPhoneConnected());

    // The device is on a network in Taiwan: the screen starts with its region.
    shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
        .setNetworkCountryIso("tw");
    ConnectPhoneActivity connect = Robolectric.buildActivity(ConnectPhoneActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), ConnectPhoneActivity.class)).setup().get();
    String number = TestAccounts.newPhoneNumber();
    ((EditText) connect.findViewById(R.id.phoneNumberEditText)).setText(number);
    connect.findViewById(R.id.requestPincodeBtn).performClick();
    AtomicReference<Intent> next = new AtomicReference<>();
    // getNextStartedActivity pops the queue, so updateAndGet keeps the first intent it finds and
    // later polls return that intent instead of popping again.
    Background.until(() -> next.updateAndGet(i -> i != null ? i : shadowOf(connect).getNextStartedActivity()) != null);
    ConnectPhonePincodeActivity pincode = Robolectric.buildActivity(ConnectPhonePincodeActivity.class, next.get()).setup().get();
    // The user reads the code from the SMS the server sent.
    String code = Background.call(() -> NemoManagers.registrationManager.getPincodeForSendSms(number, "TW",
        NemoManagers.pref.getToken()));
    ((EditText) pincode.findViewById(R.id.pincodeEditText)).setText(code);
    pincode.findViewById(R.id.connectPhoneBtn).performClick();
    Background.until(pincode::isFinishing);
    // Finishing the pincode screen also finishes the connect screen underneath it.
    assertTrue(connect.isFinishing());
    assertTrue(NemoManagers.pref.isPhoneConnected());
  }

  // A phone number that another account uses is refused, naming that account.
  @Test
  public void phoneOfAnotherAccountIsRefused() throws Exception {
    String phone = TestAccounts.signUp("Owner").getAccount().getPhone();
    // Turns the stored phone into a local number: for a value such as 886:912345678 this gives
    // 0912345678. With no ':' present, indexOf returns -1 and the whole string is kept.
    String number = "0" + phone.substring(phone.indexOf(':') + 1);
    AtomicReference<ProfileDto> profile = new AtomicReference<>();
    NemoManagers.registrationDaemon.findOrCreateProfileWithGoogle("s6-" + UUID.randomUUID(), "Second")
        .consume(profile::set);
    Background.until(() -> profile.get() != null);
    NemoManagers.registrationDaemon.finishRegistration(profile.get());
    AppServices.run(ChattingAndroidService.class);
    String code = Background.call(() -> {
      // requestPincode runs first so the server issues a code for the number before it is read.
      NemoManagers.registrationDaemon.requestPincode(number, "TW");
      return NemoManagers.registrationManager.getPincodeForSendSms(number, "TW", NemoManagers.pref.getToken());
    });
    ConnectPhonePincodeActivity pincode = Robolectric.buildActivity(ConnectPhonePincodeActivity.class,
        new ConnectPhonePincodeActivity.CreateIntent(RuntimeEnvironment.getApplication(), number, "TW", "886")).setup().get();
    ((EditText) pincode.findViewById(R.id.pincodeEditText)).setText(code);
    pincode.findViewById(R.id.connectPhoneBtn).performClick();
    // String.valueOf turns a null message into "null", so polling continues until a dialog whose
    // message names "Owner" appears.
    Background.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && String.valueOf(
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("Owner"));
    // The refused number leaves the account with no phone connected.
    assertEquals(false, NemoManagers.pref.isPhoneConnected());
  }
}
