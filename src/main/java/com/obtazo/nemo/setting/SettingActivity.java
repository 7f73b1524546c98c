/*
 * Main settings screen: it puts a SettingFragment in the container on first creation and builds
 * the waiting progress dialog that the fragment shows while a backup runs.
 */
package com.obtazo.nemo.setting;

import android.app.Dialog;
import android.os.Bundle;

import com.obtazo.nemo.R;
import com.obtazo.nemo.util.NemoUIs;

public class SettingActivity extends BaseSettingActivity {
    /**
     * It is public so SettingFragment can show and remove the dialog by this id; any other id
     * makes onCreateDialog return null.
     */
    public static final int SETTING_WAITING_KEY = 0;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case SETTING_WAITING_KEY:
                dialog = NemoUIs.createProgressDialog(this, false, R.string.waiting);
                break;
            default:
                break;
        }
        return dialog;
    }

    @Override
    protected void onSettingCreate(Bundle savedInstanceState) {
        getSupportActionBar().setTitle(getString(R.string.settings));
        if (savedInstanceState == null) {
            final SettingFragment fragment = new SettingFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, fragment).commit();
        }
    }
}
