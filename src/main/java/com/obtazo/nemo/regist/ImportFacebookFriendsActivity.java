/*
 * Registration step that imports friends from Facebook after the contacts step. OK opens a
 * Facebook read session; once it opens, the user's own picture is preloaded in the background
 * while ImportFacebookFriendsTask imports friends behind a progress dialog. Cancel, error and
 * already-in-use outcomes, task failures, and both empty and non-empty results all continue to
 * SelectMyAccountIconActivity, so Facebook problems never stop registration. The session depends
 * on activity results being forwarded to it through onLoggedInActivityResult.
 */
package com.obtazo.nemo.regist;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.obtazo.nemo.BaseActivity;
import com.obtazo.nemo.HomeActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.facebook.FacebookSession;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.util.RpcAsyncTask;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;

import java.util.List;

public class ImportFacebookFriendsActivity extends BaseActivity {
    /**
     * Only activity results carrying this request code are passed on to the Facebook session.
     */
    private static final int AUTHORIZE_FACEBOOK_REQUEST_CODE = 0;

    private FacebookSession facebookSession;

    @Override
    protected ActionBarStyle getActionBarStyle() {
        return ActionBarStyle.NO;
    }

    @Override
    protected void onLoggedInActivityResult(int requestCode, int resultCode, Intent data) {
        // The session is created in onLoggedInCreate; results arriving without one are ignored.
        if (facebookSession != null) {
            if (requestCode == AUTHORIZE_FACEBOOK_REQUEST_CODE) {
                facebookSession.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onLoggedInCreate(Bundle savedInstanceState) {
        getSupportActionBar().setTitle(R.string.import_facebook_title);
        setContentView(R.layout.activity_import_facebook_friends);

        facebookSession = new FacebookSession(this);

        final View skipBtn = findViewById(R.id.skipBtn);
        skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsServices.getInstance().importFriendsSkip("facebook");
                finishAndGoToSelectMyAccountIcon();
            }

        });

        final View okBtn = findViewById(R.id.okBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing here re-enables the buttons; the outcomes below all end by leaving this
                // screen, except onOpened, which hands off to the import task that does.
                okBtn.setEnabled(false);
                skipBtn.setEnabled(false);

                facebookSession.asyncOpenForRead(true, 0, new FacebookSession.IFacebookReadSessionCallback() {
                    @Override
                    public void onOpened(FacebookSession.FacebookReadRequest facebookRequest) {
                        // The preload runs alongside the import and does not affect its outcome.
                        preloadMyPicture();

                        // The opened read request is handed to the task, which uses it for the
                        // friend import.
                        new ImportFacebookFriendsTask(ImportFacebookFriendsActivity.this, facebookRequest).execute();
                    }

                    @Override
                    public void onCancel() {
                        AnalyticsServices.getInstance().importFriendsSkip("facebookCancel");
                        // Cancelling login is logged as a distinct skip reason, then the flow
                        // moves on as with a normal skip.
                        finishAndGoToSelectMyAccountIcon();
                    }

                    @Override
                    public void onError() {
                        finishAndGoToSelectMyAccountIcon();
                    }

                    @Override
                    public void onFacebookAlreadyInUse(String errorMessage) {
                        finishAndGoToSelectMyAccountIcon();
                    }
                });
            }
        });
    }

    private void preloadMyPicture() {
        // A plain AsyncTask rather than RpcAsyncTask, so no progress dialog is shown and failures
        // are swallowed below.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    NemoManagers.facebookDaemon.preloadMyPicture();
                } catch (AsyncException e) {
                    // preloading is best-effort
                }
                return null;
            }
        }.execute();
    }

    /**
     * Non-static inner class so it can reach the activity's dialogs, getText and navigation.
     */
    private final class ImportFacebookFriendsTask extends RpcAsyncTask<Void, Void, List<Account>> {
        private final FacebookSession.FacebookReadRequest facebookReadRequest;

        private ImportFacebookFriendsTask(Context context, FacebookSession.FacebookReadRequest facebookReadRequest) {
            super(context);
            this.facebookReadRequest = facebookReadRequest;
        }

        @Override
        protected List<Account> doInBackground(Void... params) throws AsyncException, DomainException {
            return NemoManagers.facebookDaemon.importFacebookOneWayFriends(facebookReadRequest);
        }

        @Override
        protected void onPreExecute() {
            showDialog(4);
        }

        @Override
        protected void postExecute() {
            removeDialog(4);
        }

        @Override
        protected void postExecuteSuccess(List<Account> result) {
            AnalyticsServices.getInstance().importFriends("facebook", result.size());

            // An empty result first shows a notice, and the step continues only when the user taps
            // OK.
            if (result.isEmpty()) {
                CustomAlertDialogBuilder.create(ImportFacebookFriendsActivity.this)
                        .setMessage(getText(R.string.import_facebook_found_zero_friend))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finishAndGoToSelectMyAccountIcon();
                            }
                        })
                        .show();
            } else {
                finishAndGoToSelectMyAccountIcon();
            }
        }

        /**
         * Import failures of either exception type still advance registration instead of leaving
         * the user on this screen.
         */
        @Override
        protected void postExecuteFail(AsyncException e) {
            finishAndGoToSelectMyAccountIcon();
        }

        @Override
        protected void postExecuteFail(DomainException e) {
            finishAndGoToSelectMyAccountIcon();
        }
    }

    /**
     * Finishing removes this step from the back stack.
     */
    private void finishAndGoToSelectMyAccountIcon() {
        startActivity(new Intent(this, SelectMyAccountIconActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back exits registration to HomeActivity instead of returning to the contacts step.
        startActivity(new Intent(this, HomeActivity.class));
        finish();
        super.onBackPressed();
    }

}
