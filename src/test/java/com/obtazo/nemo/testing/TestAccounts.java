package com.obtazo.nemo.testing;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.model.account.ProfileDto;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Signs the app up with a new phone number through its own registration path, as
 * InputPhoneNumberActivity and InputPincodeActivity do.
 */
public final class TestAccounts {

  private static final AtomicInteger NEXT_PHONE = new AtomicInteger((int) (System.currentTimeMillis() % 1000000));

  private TestAccounts() {
  }

  public static String newPhoneNumber() {
    return "0912" + String.format("%06d", NEXT_PHONE.incrementAndGet() % 1000000);
  }

  public static ProfileDto signUp(final String nickname) throws Exception {
    final String phone = newPhoneNumber();
    ProfileDto profile = Background.call(() -> {
      NemoManagers.registrationDaemon.requestPincode(phone, "TW");
      String pincode = NemoManagers.registrationManager.getPincodeForSendSms(phone, "TW", NemoManagers.pref.getToken());
      return NemoManagers.registrationDaemon.findOrCreateProfileWithPhone(pincode, phone, "TW", nickname);
    });
    NemoManagers.registrationDaemon.finishRegistration(profile);
    Background.idleMainLooper();
    return profile;
  }
}
