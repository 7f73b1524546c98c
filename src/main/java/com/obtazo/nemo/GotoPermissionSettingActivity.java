/*
 * Activity that, once the user is logged in and the screen resumes, shows a non-cancelable
 * permission dialog whose only button opens this app's system settings page and then finishes the
 * activity. The dialog reference is kept so the dialog is built once and dismissed on destroy.
 */
package com.obtazo.nemo;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.obtazo.nemo.widget.CustomAlertDialogBuilder;

public class GotoPermissionSettingActivity extends BaseActivity {

    private DialogInterface mDialog;

    /**
     * Nothing to set up here; the dialog is shown from onLoggedInResume instead.
     */
    @Override
    protected void onLoggedInCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void onLoggedInResume() {
        super.onLoggedInResume();
        // Runs on every resume, but the dialog is built only once and stays up across pauses.
        if (mDialog == null) {
            gotoAppSetting();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog before the activity goes away so it does not stay attached to a
        // destroyed window.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        super.onDestroy();
    }


    private void gotoAppSetting() {

        mDialog = CustomAlertDialogBuilder.create(this)
                .setTitle(R.string.permission_request)
                .setMessage(R.string.permission_all_rationale)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        // Finishing after the settings screen starts removes this screen, so
                        // coming back from settings does not show the dialog again.
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }
}
