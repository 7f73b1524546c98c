/*
 * Hands out distinct phone numbers and offers two sign-up routes. signUp calls the registration
 * managers on a background thread, then finishes the registration on the test thread.
 * signUpThroughScreens drives the real activities in order, fetches the pincode from the server,
 * and passes each screen's result back to the screen that started it.
 */
package com.obtazo.nemo.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.obtazo.nemo.CoverActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.model.account.ProfileDto;
import com.obtazo.nemo.regist.InputPhoneNumberActivity;
import com.obtazo.nemo.regist.InputPincodeActivity;
import com.obtazo.nemo.regist.RestoreDataActivity;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Signs the app up with a new phone number through its own registration path, as
 * InputPhoneNumberActivity and InputPincodeActivity do, or through those screens themselves.
 */
public final class TestAccounts {

  /**
   * Seeded from the clock modulo 1,000,000, so separate runs start at different numbers, while the
   * atomic counter keeps numbers distinct within a run.
   */
  private static final AtomicInteger NEXT_PHONE = new AtomicInteger((int) (System.currentTimeMillis() % 1000000));

  private TestAccounts() {
  }

  public static String newPhoneNumber() {
    // %06d pads to six digits, so a counter of 42 gives "0912000042". The modulo wraps 1000000 to
    // "0912000000".
    return "0912" + String.format("%06d", NEXT_PHONE.incrementAndGet() % 1000000);
  }

  public static ProfileDto signUp(final String nickname) throws Exception {
    final String phone = newPhoneNumber();
    // The registration calls run through Background.call, so the main looper keeps delivering
    // callbacks while they wait.
    ProfileDto profile = Background.call(() -> {
      NemoManagers.registrationDaemon.requestPincode(phone, "TW");
      String pincode = NemoManagers.registrationManager.getPincodeForSendSms(phone, "TW", NemoManagers.pref.getToken());
      return NemoManagers.registrationDaemon.findOrCreateProfileWithPhone(pincode, phone, "TW", nickname);
    });
    // finishRegistration runs on the test thread after the callable returns. The idle afterwards
    // lets work queued on the main looper run before the profile is returned.
    NemoManagers.registrationDaemon.finishRegistration(profile);
    Background.idleMainLooper();
    return profile;
  }

  /**
   * Signs the app up as a user does, from CoverActivity through the phone-number screen (the
   * network's region, Taiwan), the pincode screen (the code the user would send by SMS) and the
   * restore screen, until the phone-number screen has finished the registration.
   */
  public static void signUpThroughScreens(String nickname) throws Exception {
    // The phone screen sees "tw" as the network country, matching the "TW" used below to fetch the
    // pincode.
    shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
        .setNetworkCountryIso("tw");
    CoverActivity cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
    InputPhoneNumberActivity phone = Robolectric.buildActivity(InputPhoneNumberActivity.class,
        shadowOf(cover).getNextStartedActivity()).setup().get();
    String number = newPhoneNumber();
    ((EditText) phone.findViewById(R.id.phoneNumberEditText)).setText(number);
    ((EditText) phone.findViewById(R.id.nicknameEditText)).setText(nickname);
    phone.findViewById(R.id.applyPincodeBtn).performClick();
    // Polled because the click may start the pincode screen only after background work completes.
    IntentForResult toPincode = startedForResult(phone, InputPincodeActivity.class);
    InputPincodeActivity pincode = Robolectric.buildActivity(InputPincodeActivity.class, toPincode.intent).setup().get();
    // Fetched off the main thread through Background.call, which idles the looper while it waits.
    String code = Background.call(() -> NemoManagers.registrationManager.getPincodeForSendSms(number, "TW",
        NemoManagers.pref.getToken()));
    ((EditText) pincode.findViewById(R.id.pincodeEditText)).setText(code);
    pincode.findViewById(R.id.applyAccountBtn).performClick();
    IntentForResult toRestore = startedForResult(pincode, RestoreDataActivity.class);
    RestoreDataActivity restore = Robolectric.buildActivity(RestoreDataActivity.class, toRestore.intent).setup().get();
    // The restore screen must have finished before its result code and intent can be read.
    Background.until(restore::isFinishing);
    // Results are handed back innermost first: the restore screen's result goes to the pincode
    // screen, then the pincode screen's result goes to the phone screen, each matched to the
    // intent that started it.
    shadowOf(pincode).receiveResult(toRestore.intent, shadowOf(restore).getResultCode(), shadowOf(restore).getResultIntent());
    shadowOf(phone).receiveResult(toPincode.intent, shadowOf(pincode).getResultCode(), shadowOf(pincode).getResultIntent());
    Background.until(phone::isFinishing);
  }

  /**
   * Each poll takes the next activity started for a result. A started activity of another class is
   * dropped and polling goes on, until the class matches or the 30-second timeout fails.
   */
  private static IntentForResult startedForResult(Activity from, Class<? extends Activity> type) throws Exception {
    AtomicReference<IntentForResult> next = new AtomicReference<>();
    Background.until(() -> {
      next.set(shadowOf(from).getNextStartedActivityForResult());
      return next.get() != null && next.get().intent.getComponent().getClassName().equals(type.getName());
    });
    return next.get();
  }
}
