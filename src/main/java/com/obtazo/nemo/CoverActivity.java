package com.obtazo.nemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obtazo.nemo.regist.InputPhoneNumberActivity;

/**
 * The launcher: leads to registration when there is no account, else to home.
 */
public class CoverActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent;
    if (NemoManagers.pref.isAccountExists()) {
      intent = new HomeActivity.CreateIntent(this, CoverActivity.class.getSimpleName());
    } else {
      intent = new Intent(this, InputPhoneNumberActivity.class);
    }
    startActivity(intent);
    finish();
  }
}
