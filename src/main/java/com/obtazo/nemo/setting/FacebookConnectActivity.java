/*
 * Lets a signed-in user link or unlink a Facebook account. On create it either sets up the
 * Facebook LoginButton or, when a stored fbuid and an SDK access token both exist, turns the same
 * view into a confirm-unlink trigger. A successful SDK login is followed by a server-side connect
 * through facebookDaemon, and only when that connect succeeds is the Facebook user id saved in
 * pref. The screen then restarts to show the linked state. Unlinking runs an RPC in the
 * background, then logs out of the SDK, clears fbuid and closes the screen.
 */
package com.obtazo.nemo.setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.obtazo.nemo.BaseActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.client.SyntaxErrorException;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.FacebookAlreadyInUseException;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.RpcAsyncTask;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;

import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

public class FacebookConnectActivity extends BaseActivity {
    private Handler handler;
    private CallbackManager callbackManager;

    @Override
    protected void onLoggedInCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_facebook_friends);
        setTitle(R.string.connect_to_facebook);
        // Bound to the looper of the thread running this method; showLogoutToast posts through it.
        handler = new Handler();

        // The SDK is initialised before the CallbackManager is created and before AccessToken is
        // read below.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        String fbuid = NemoManagers.pref.getFbuid();

        // The login button is shown when either no fbuid is stored or the SDK has no current
        // token. When both exist, the button (a logout button while linked) asks to unlink.
        if(StringUtils.isBlank(fbuid) || AccessToken.getCurrentAccessToken() == null) {
            showLoginButton();
        } else {
            findViewById(R.id.fbLoginBtn).setOnClickListener(v -> CustomAlertDialogBuilder.create(this)
                    .setTitle(R.string.facebook_logout_dialog_title)
                    .setMessage(R.string.facebook_logout_dialog_message)
                    .setPositiveButton(R.string.ok, new OnDisconnectFacebook())
                    .setNegativeButton(R.string.cancel, null)
                    .show());
        }
    }

    private void showLoginButton() {
        LoginButton loginButton = (LoginButton) findViewById(R.id.fbLoginBtn);
        loginButton.setVisibility(View.VISIBLE);
        loginButton.setReadPermissions(Collections.singletonList("public_profile,user_friends"));
        // This callback fires only through callbackManager, which is fed the login result in
        // onLoggedInActivityResult.
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // SDK login alone does not link the account: the server connect must also succeed
                // before fbuid is stored. Each failure path shows a toast and logs out of the SDK,
                // so no Facebook session is left for an account the server did not link.
                NemoManagers.facebookDaemon.connectToFacebook()
                        .consume(input -> {
                            NemoManagers.pref.setFbuid(loginResult.getAccessToken().getUserId());
                            loginButton.setVisibility(View.GONE);
                        }).consumeError(DomainException.class, e -> {
                    if(e instanceof FacebookAlreadyInUseException){
                        NemoUIs.showToast(FacebookConnectActivity.this, e);
                    } else {
                        NemoUIs.showToast(FacebookConnectActivity.this, new SyntaxErrorException()); //TODO : What message should we show here?
                    }

                    LoginManager.getInstance().logOut();
                }).consumeError(AsyncException.class, e -> {
                    NemoUIs.showToast(FacebookConnectActivity.this, e);
                    LoginManager.getInstance().logOut();
                }).whenComplete(() -> {
                    // Restarting only when an fbuid is stored means a connect that failed, with no
                    // fbuid saved earlier, leaves the screen as it is with the login button still
                    // shown.
                    if (!StringUtils.isBlank(NemoManagers.pref.getFbuid())) {
                        restartActivity();
                    }
                });
            }

            @Override
            public void onCancel() {
                // nothing to do
            }

            @Override
            public void onError(FacebookException exception) {
                NemoUIs.showToast(FacebookConnectActivity.this, exception.getLocalizedMessage());
            }
        });
    }

    @Override
    protected void onLoggedInActivityResult(int requestCode, int resultCode, Intent data) {
        // Without this forwarding the LoginButton callbacks registered in showLoginButton never
        // run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }



    /**
     * Runs when the unlink dialog is confirmed: the server call runs in doInBackground while
     * dialog 4 is shown, and local state is cleared only in the success step.
     */
    private final class OnDisconnectFacebook implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            new RpcAsyncTask<Void, Void, Void>(FacebookConnectActivity.this) {
                @Override
                protected Void doInBackground(Void... params) throws AsyncException, DomainException {
                    NemoManagers.userManager.disconnectFacebook(NemoManagers.pref.getUid());
                    return null;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showDialog(4);
                }

                @Override
                protected void postExecute() {
                    // Removes the same dialog id that onPreExecute showed.
                    removeDialog(4);
                }

                @Override
                protected void postExecuteSuccess(Void result) {
                    // The toast goes through handler, so it is queued before finish closes the
                    // screen.
                    showLogoutToast();
                    finishAndLogoutFacebook();
                }
            }.execute();
        }
    }

    /**
     * Clears both the SDK session and the stored fbuid before finishing, so the next visit finds
     * no link and shows the login button.
     */
    private void finishAndLogoutFacebook() {
        LoginManager.getInstance().logOut();
        NemoManagers.pref.setFbuid(null);
        FacebookConnectActivity.this.finish();
    }

    /**
     * A fresh instance makes onLoggedInCreate re-check fbuid and the access token, so the button
     * switches to its unlink role.
     */
    final void restartActivity() {
        startActivity(new Intent(this, FacebookConnectActivity.class));
        finish();
    }

    private void showLogoutToast() {
        handler.post(() -> NemoUIs.showToast(this, R.string.facebook_logout_success));
    }
}
