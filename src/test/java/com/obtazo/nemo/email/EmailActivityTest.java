/*
 * Follows the e-mail connection flow from the settings screen reached through the home menu.
 * EmailActivity is built from the intent of the email_setting preference, so it gets the extras
 * the settings screen would send. After the form is filled and submitted, a dialog with the
 * prepared-connection message is expected, and confirming that dialog finishes the activity.
 */
package com.obtazo.nemo.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.preference.PreferenceFragment;
import android.widget.EditText;

import com.obtazo.nemo.R;
import com.obtazo.nemo.android.service.ChattingAndroidService;
import com.obtazo.nemo.setting.SettingActivity;
import com.obtazo.nemo.testing.AppServices;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.HomeMenu;
import com.obtazo.nemo.testing.TestAccounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EmailActivityTest {

  // From Home's Settings item, an account without an e-mail fills the form and is told to check
  // its mail.
  @Test
  public void connectsEmailFromSettings() throws Exception {
    TestAccounts.signUp("Mailer");
    AppServices.run(ChattingAndroidService.class);
    SettingActivity settings = HomeMenu.openSettings();
    PreferenceFragment hub = (PreferenceFragment) settings.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    EmailActivity email = Robolectric.buildActivity(EmailActivity.class,
        hub.getPreferenceScreen().findPreference("email_setting").getIntent()).setup().get();
    // The connect form is filled only after it is shown, which is the state of an account that has
    // no e-mail yet.
    Background.until(() -> email.findViewById(R.id.connectEmailView).isShown());
    ((EditText) email.findViewById(R.id.connectEmail)).setText("mailer@example.com");
    ((EditText) email.findViewById(R.id.connectPassword)).setText("secret1");
    ((EditText) email.findViewById(R.id.connectConfirmPassword)).setText("secret1");
    email.findViewById(R.id.connectEmailBtn).performClick();
    // The dialog is waited for because it appears only after the submit has been handled.
    Background.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    AlertDialog prepared = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(email.getString(R.string.email_connect_prepared),
        org.robolectric.Shadows.shadowOf(prepared).getMessage().toString());
    prepared.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idling the main looper lets work posted by the button click run before isFinishing is read.
    Background.idleMainLooper();
    assertTrue(email.isFinishing());
  }
}
