/*
 * Stand-in for Google sign-in's account picker: signs in a test user at once and returns the
 * account, its id token naming the requested server client id.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInActivity extends Activity {
  static final String EXTRA_CLIENT_ID = "com.google.android.gms.auth.api.signin.CLIENT_ID";
  static final String EXTRA_ACCOUNT = "com.google.android.gms.auth.api.signin.ACCOUNT";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String idToken = "test-google-id-token." + getIntent().getStringExtra(EXTRA_CLIENT_ID);
    setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCOUNT, new GoogleSignInAccount(idToken, "Test User")));
    finish();
  }
}
