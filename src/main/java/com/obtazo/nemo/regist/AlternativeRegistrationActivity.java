/*
 * Sign-up screen with two routes. The Facebook button opens CreateProfileWithFacebookActivity
 * directly. The Google button starts Google sign-in; when the result comes back here, the
 * signed-in account is passed to CreateProfileWithGoogleActivity, or a retry toast is shown.
 */
package com.obtazo.nemo.regist;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.obtazo.nemo.R;
import com.obtazo.nemo.util.NemoUIs;

/**
 * Sign-up without a phone number: with a Facebook or a Google account.
 */
public class AlternativeRegistrationActivity extends AbstractRegistActivity {

	private static final int CODE_GOOGLE_SIGN_IN = 0;
	private static final String GOOGLE_SERVER_CLIENT_ID = "YOUR_GOOGLE_SERVER_CLIENT_ID";

	@Override
	protected void onNotLoggedInCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_alternative_registration);
		findViewById(R.id.signUpWithFacebookBtn).setOnClickListener(
				v -> startActivity(new Intent(this, CreateProfileWithFacebookActivity.class)));
		findViewById(R.id.signUpWithGoogleBtn).setOnClickListener(v -> {
			// requestIdToken makes the returned account carry an ID token issued for this server
			// client id.
			GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestIdToken(GOOGLE_SERVER_CLIENT_ID)
					.build();
			// The request code here must match the check in onActivityResult, or the result is
			// ignored.
			startActivityForResult(GoogleSignIn.getClient(this, options).getSignInIntent(), CODE_GOOGLE_SIGN_IN);
		});
	}

	@Override
	protected void onNotLoggedResume() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is never checked: success or failure is read from the task alone, so any
		// failed task shows the toast.
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CODE_GOOGLE_SIGN_IN) {
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			if (task.isSuccessful()) {
				startActivity(CreateProfileWithGoogleActivity.create(this, task.getResult()));
			} else {
				NemoUIs.showToast(this, R.string.error_please_try_later);
			}
		}
	}
}
