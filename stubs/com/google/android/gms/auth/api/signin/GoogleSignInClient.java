/* Stand-in for Google sign-in's client: its intent opens the stand-in sign-in activity. */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

public final class GoogleSignInClient {
  private final Context context;
  private final GoogleSignInOptions options;

  GoogleSignInClient(Context context, GoogleSignInOptions options) {
    this.context = context;
    this.options = options;
  }

  public Intent getSignInIntent() {
    return new Intent(context, SignInActivity.class).putExtra(SignInActivity.EXTRA_CLIENT_ID, options.getServerClientId());
  }
}
