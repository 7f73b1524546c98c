/*
 * Walks from Home's Settings to the sub account screen, registers a sub account, and waits for its
 * pincode to appear with the session view. The screen is built from the settings entry's own
 * intent, and the chatting service runs so the registration request reaches the server.
 */
package com.obtazo.nemo.subaccount;

import static org.junit.Assert.assertTrue;

import android.support.v4.preference.PreferenceFragment;
import android.widget.TextView;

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

@RunWith(RobolectricTestRunner.class)
public class SubAccountActivityTest {

  // From Home's Settings item, register a sub account and get its session pincode.
  @Test
  public void registersSubAccountAndShowsPincode() throws Exception {
    TestAccounts.signUp("Owner");
    AppServices.run(ChattingAndroidService.class);
    SettingActivity settings = HomeMenu.openSettings();
    PreferenceFragment hub = (PreferenceFragment) settings.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    SubAccountActivity subAccount = Robolectric.buildActivity(SubAccountActivity.class,
        hub.getPreferenceScreen().findPreference("sub_account_setting").getIntent()).setup().get();
    // Waits for the screen's first server answer, which shows the create section holding the
    // register button.
    Background.until(() -> subAccount.findViewById(R.id.createSubAccount).isShown());
    subAccount.findViewById(R.id.registerSubAccountBtn).performClick();
    TextView pincode = (TextView) subAccount.findViewById(R.id.pincode);
    // Registration completes asynchronously, and a non-empty pincode marks it done.
    Background.until(() -> pincode.getText().length() > 0);
    assertTrue(subAccount.findViewById(R.id.subAccountSession).isShown());
  }
}
