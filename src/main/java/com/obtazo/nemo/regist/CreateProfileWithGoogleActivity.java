/*
 * Registration screen shown after Google sign-in. It reads the signed-in account from the
 * "SIGN_IN" extra placed by create. It then asks the registration daemon to find or create a
 * profile from the ID token and display name, and opens RestoreDataActivity for a result. When a
 * profile comes back, it finishes registration and moves to the board suggestion screen, or it
 * offers a reinstall if that step fails. Any other failure shows an error toast and closes the
 * screen.
 */
package com.obtazo.nemo.regist;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.forum.SuggestBoardListActivity;
import com.obtazo.nemo.model.account.ProfileDto;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;

public class CreateProfileWithGoogleActivity extends AbstractRegistActivity {

    /**
     * Request code that onActivityResult matches to recognise the restore-data result.
     */
    private static final int RESTORE_DATA_COMPLETED = 0;

    private final Handler handler;

    public CreateProfileWithGoogleActivity() {
        // A no-argument Handler binds to the constructing thread's Looper, which is the main
        // thread for an activity.
        handler = new Handler();
    }

    @Override
    protected void onNotLoggedInCreate(Bundle savedInstanceState) {
        GoogleSignInAccount googleSignInAccount = getSignInAccountFromIntent();
        // Without the extra there is no token to send, so the screen fails at once.
        if (googleSignInAccount == null) {
            failGoogleLogin();
        } else {
            // Dialog 4 stays open while the profile request runs, and whenComplete removes it.
            showDialog(4);
            NemoManagers.registrationDaemon.findOrCreateProfileWithGoogle(googleSignInAccount.getIdToken(),
                    googleSignInAccount.getDisplayName()).consume(profileDto -> {
                        AnalyticsServices.getInstance().beginPhoneVerification("google");
                        startRestoreDataActivity(profileDto);
                    }).whenComplete(() -> removeDialog(4));
        }
    }

    @Override
    protected void onNotLoggedResume() {
        // need not to do anything now
    }

    private GoogleSignInAccount getSignInAccountFromIntent() {
        return getIntent().getParcelableExtra("SIGN_IN");
    }

    private void goToMain() {
        AnalyticsServices.getInstance().enterSelectSuggestedBoard();
        Intent intent = new Intent(this, SuggestBoardListActivity.class);
        startActivity(intent);
        // Closes this activity and those below it in the task with the same affinity, so Back
        // cannot return to registration.
        ActivityCompat.finishAffinity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK is ignored and the screen stays open.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case RESTORE_DATA_COMPLETED:
                    ProfileDto profileDto = RestoreDataActivity.getProfileDtoFromResult(data);
                    if (profileDto != null) {
                        // A false result means registration could not be completed, so the user is
                        // asked to reinstall instead of entering the app.
                        boolean finishRegistration = NemoManagers.registrationDaemon.finishRegistration(profileDto);
                        if (finishRegistration) {
                            goToMain();
                        } else {
                            CustomAlertDialogBuilder.create(this).setTitle(R.string.need_reinstall_dialog_title)
                                    .setMessage(R.string.error_please_reinstall_dialog_message)
                                    .setPositiveButton(R.string.alert_dialog_confirm, (dialog, which) -> {
                                        // An ACTION_DELETE intent with this package URI opens the
                                        // system uninstall prompt for the app.
                                        Uri packageURI = Uri.parse("package:com.obtazo.nemo");
                                        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                                        startActivity(uninstallIntent);
                                        finish();
                                    }).show();
                        }
                    } else {
                        // A successful result without a profile is treated like a failed login.
                        failGoogleLogin();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    private void failGoogleLogin() {
        showAsyncErrorToast();
        finish();
    }

    private void showAsyncErrorToast() {
        // The toast is queued on the handler rather than shown inline, so it appears after
        // failGoogleLogin has already called finish.
        handler.post(() -> NemoUIs.showToast(this, R.string.error_please_try_later));
    }

    private void startRestoreDataActivity(ProfileDto profileDto) {
        RestoreDataActivity.CreateIntent createIntent = new RestoreDataActivity.CreateIntent(this, profileDto);
        startActivityForResult(createIntent, RESTORE_DATA_COMPLETED);
    }

    /**
     * The account goes into the same "SIGN_IN" key that getSignInAccountFromIntent reads.
     */
    public static Intent create(Context context, GoogleSignInAccount googleSignInAccount) {
        Intent intent = new Intent(context, CreateProfileWithGoogleActivity.class);
        intent.putExtra("SIGN_IN", googleSignInAccount);
        return intent;
    }

}
