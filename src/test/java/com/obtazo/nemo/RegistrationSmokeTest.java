package com.obtazo.nemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obtazo.nemo.model.account.ProfileDto;
import com.obtazo.nemo.testing.TestAccounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationSmokeTest {

  @Test
  public void signUpWithPhoneSavesTheAccount() throws Exception {
    ProfileDto profile = TestAccounts.signUp("Alice");
    assertTrue(NemoManagers.pref.isAccountExists());
    assertEquals("Alice", NemoManagers.pref.getNickname());
    assertEquals(profile.getAccount().getUid(), NemoManagers.pref.getUid());
  }
}
