/* Stand-in for Google sign-in's entry point (a sign-in service these machines can't reach). */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
  private GoogleSignIn() {
  }

  public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
    return new GoogleSignInClient(activity, options);
  }

  public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
    return new Task<>(data == null ? null : (GoogleSignInAccount) data.getParcelableExtra(SignInActivity.EXTRA_ACCOUNT));
  }
}
