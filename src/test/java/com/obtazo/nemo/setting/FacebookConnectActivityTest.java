/*
 * Drives the Facebook link screen from the settings hub twice with one launch intent, first
 * unlinking and then linking the same test user again. Setup registers the test user through
 * Facebook, finishes that registration, sets the SDK's current access token for the same user and
 * starts the chat service, so the screen opens in the linked state. The two activities share state
 * only through NemoManagers.pref and the SDK's current token. The first pass must empty both, and
 * the second pass must restore the stored Facebook uid.
 */
package com.obtazo.nemo.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.preference.PreferenceFragment;

import com.facebook.AccessToken;
import com.facebook.TestUser;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.android.service.ChattingAndroidService;
import com.obtazo.nemo.model.account.ProfileDto;
import com.obtazo.nemo.testing.AppServices;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.HomeMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FacebookConnectActivityTest {

  // From Home's Settings item, a Facebook-linked account unlinks, then links Facebook again.
  @Test
  public void unlinksAndLinksFacebook() throws Exception {
    // Registration goes through Background.call and returns the profile, which finishRegistration
    // then completes, so the account counts as signed up with Facebook.
    ProfileDto profile = Background.call(() -> NemoManagers.registrationDaemon.findOrCreateProfileWithFacebook(
        TestUser.ID, TestUser.TOKEN, "Test User", "female", "01/01/1990", "en_US"));
    NemoManagers.registrationDaemon.finishRegistration(profile);
    // The SDK token must belong to the same test user, because the unlink pass later checks that
    // this token has been cleared.
    AccessToken.setCurrentAccessToken(new AccessToken(TestUser.TOKEN, TestUser.ID));
    AppServices.run(ChattingAndroidService.class);
    SettingActivity settings = HomeMenu.openSettings();
    PreferenceFragment hub = (PreferenceFragment) settings.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    // The launch intent is read from the hub's own "facebook_connect" preference, so both screens
    // start with exactly what the hub would send.
    Intent entry = hub.getPreferenceScreen().findPreference("facebook_connect").getIntent();

    FacebookConnectActivity linked = Robolectric.buildActivity(FacebookConnectActivity.class, entry).setup().get();
    linked.findViewById(R.id.fbLoginBtn).performClick();
    // Unlinking waits for a confirmation dialog, and the positive button confirms it. Without this
    // click the screen never finishes.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The stored uid and the token are checked only after the activity finishes, because the
    // unlink completes asynchronously.
    Background.until(linked::isFinishing);
    assertNull(NemoManagers.pref.getFbuid());
    assertNull(AccessToken.getCurrentAccessToken());

    // A fresh activity built from the same intent now finds no link, so the same button links
    // instead, with no dialog to confirm.
    FacebookConnectActivity unlinked = Robolectric.buildActivity(FacebookConnectActivity.class, entry).setup().get();
    unlinked.findViewById(R.id.fbLoginBtn).performClick();
    Background.until(unlinked::isFinishing);
    assertEquals(TestUser.ID, NemoManagers.pref.getFbuid());
    // After linking, the screen starts another instance of itself, so the next started component
    // is its own class.
    assertEquals(FacebookConnectActivity.class.getName(),
        shadowOf(unlinked).getNextStartedActivity().getComponent().getClassName());
  }
}
