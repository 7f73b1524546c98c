/*
 * Registration step that offers to import address-book contacts as friends. Skip logs analytics
 * with auto-sync off and moves to the Facebook import step. OK disables both buttons, runs
 * importContacts in the background, and only if that returns normally turns on automatic contact
 * sync. The number of accounts found then picks the next screen. Zero shows a notice before the
 * Facebook step, fewer than MIN_NUMBER_OF_FRIENDS goes to the Facebook step, and
 * MIN_NUMBER_OF_FRIENDS or more skips straight to choosing an account icon. Back leaves the flow
 * for HomeActivity.
 */
package com.obtazo.nemo.regist;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obtazo.nemo.BaseActivity;
import com.obtazo.nemo.HomeActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.util.RpcAsyncTask;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;

import java.util.List;

public class ImportContactsActivity extends BaseActivity {
    /**
     * Threshold for skipping Facebook import: 4 imported contacts still leads to the Facebook
     * step, 5 goes directly to SelectMyAccountIconActivity.
     */
    private static final int MIN_NUMBER_OF_FRIENDS = 5;

    @Override
    protected ActionBarStyle getActionBarStyle() {
        return ActionBarStyle.NO;
    }

    @Override
    protected void onLoggedInCreate(Bundle savedInstanceState) {
        getSupportActionBar().setTitle(R.string.import_address_book_dialog_title_first_time);
        setContentView(R.layout.activity_import_contacts);

        final View skipBtn = findViewById(R.id.skipBtn);
        skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsServices.getInstance().enableAutoSyncContact("ImportContactsActivity", false);
                AnalyticsServices.getInstance().importFriendsSkip("contacts");
                finishAndGoToImportFacebookFriends();
            }

        });

        final View okBtn = findViewById(R.id.okBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling both buttons prevents a second import or a skip while the task runs;
                // postExecute re-enables them.
                okBtn.setEnabled(false);
                skipBtn.setEnabled(false);

                new RpcAsyncTask<Void, Void, List<Account>>(ImportContactsActivity.this) {
                    @Override
                    protected List<Account> doInBackground(Void... params) throws AsyncException, DomainException {
                        List<Account> importContacts = NemoManagers.accountDaemon.importContacts(false);
                        // Reached only when importContacts returns without throwing, so a failed
                        // import leaves auto-sync settings untouched.
                        AnalyticsServices.getInstance().enableAutoSyncContact("ImportContactsActivity", true);
                        NemoManagers.pref.setAutoScheduleSyncContactsEnable(true);
                        return importContacts;
                    }

                    @Override
                    protected void onPreExecute() {
                        showDialog(4);
                    }

                    @Override
                    protected void postExecute() {
                        okBtn.setEnabled(true);
                        skipBtn.setEnabled(true);
                        removeDialog(4);
                    }

                    @Override
                    protected void postExecuteSuccess(List<Account> result) {
                        AnalyticsServices.getInstance().importFriends("contacts", result.size());

                        // The isFinishing check avoids showing a dialog on a closing activity; in
                        // that case a result of 0 falls to the next branch, since 0 < 5, and goes
                        // to the Facebook step directly.
                        if (result.size() == 0 && !isFinishing()) {
                            CustomAlertDialogBuilder.create(ImportContactsActivity.this)
                                    .setMessage(getText(R.string.import_address_book_found_zero_friend))
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finishAndGoToImportFacebookFriends();
                                        }
                                    })
                                    .show();
                        } else if (result.size() < MIN_NUMBER_OF_FRIENDS) {
                            finishAndGoToImportFacebookFriends();
                        } else {
                            // Enough friends were found, so the Facebook step is skipped.
                            startActivity(new Intent(ImportContactsActivity.this, SelectMyAccountIconActivity.class));
                            finish();
                        }
                    }
                }.execute();
            }
        });
    }

    /**
     * Finishing removes this step from the back stack, so back from the next screen does not
     * return here.
     */
    private void finishAndGoToImportFacebookFriends() {
        startActivity(new Intent(this, ImportFacebookFriendsActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back exits registration to HomeActivity instead of returning to the previous step.
        startActivity(new Intent(this, HomeActivity.class));
        finish();
        super.onBackPressed();
    }

}
