/*
 * Hosts the privacy settings: the activity adds a preference fragment that controls whether the
 * space profile is public and whether a passcode lock is set. Both checkbox listeners return
 * false, so the framework never flips a box by itself. Each box is set explicitly after the change
 * actually happens, either when the account update completes or when the passcode dialog reports
 * success or failure. The activity also supplies the waiting progress dialog under its own key.
 */
package com.obtazo.nemo.setting;

import android.app.Dialog;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v4.preference.PreferenceFragment;
import android.widget.Toast;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.util.NemoUIs;

import org.apache.commons.lang3.StringUtils;

public class PrivacySettingActivity extends BaseSettingActivity {
    /**
     * This is the id that onCreateDialog maps to the waiting progress dialog.
     */
    private static final int WAITING_KEY = 0;

    public static class PrivacySettingFragment extends PreferenceFragment {
        private PasscodeLockDialog passcodeDialog;
        private CheckBoxPreference spacePublicProfile;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.activity_privacy_setting);

            spacePublicProfile = (CheckBoxPreference)getPreferenceScreen().findPreference("space_public_profile");

            spacePublicProfile.setChecked(NemoManagers.pref.isSpacePublicProfile());
            // Once the task added to the session completes, the box is re-read from the stored
            // preference, so it always shows the stored value rather than the tapped one.
            spacePublicProfile.setOnPreferenceChangeListener((preference, newValue) -> {
                Boolean isChecked = (Boolean)newValue;
                ((BaseSettingActivity)getActivity())
                        .addToSession(NemoManagers.accountDaemon.updateSpacePublicProfile(isChecked))
                        .whenComplete(() -> spacePublicProfile.setChecked(NemoManagers.pref.isSpacePublicProfile()));
                return false;
            });

            final CheckBoxPreference passcodeLockPref = (CheckBoxPreference) getPreferenceScreen().findPreference(
                    "passcode_lock_preference");
            passcodeLockPref.setChecked(NemoManagers.pref.hasSetPasscode());
            passcodeLockPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // A stored passcode means the lock is on, so a tap turns it off at once by
                    // clearing it. With no passcode stored, the tap only opens the create dialog,
                    // and the box stays unchecked until onCreatePasscode runs.
                    if (!StringUtils.isBlank(NemoManagers.pref.getPasscode())) {
                        NemoManagers.pref.setPasscode(null);
                        passcodeLockPref.setChecked(false);
                    } else {
                        passcodeDialog.showDialog();
                    }
                    return false;
                }
            });

            // The listener above reads this field only on a later tap, after onCreate has
            // finished, so assigning it here is in time.
            passcodeDialog = new PasscodeLockDialog(getActivity(), 1);
            passcodeDialog.setCreateListener(new PasscodeLockDialog.IPasscodeCreateListener() {

                @Override
                public void onCreatePasscode(String createdPasscode) {
                    NemoManagers.pref.setPasscode(createdPasscode);
                    Toast.makeText(getActivity(), R.string.passcode_lock_create_success, Toast.LENGTH_SHORT).show();
                    passcodeLockPref.setChecked(true);
                    // Setting a passcode also switches off the cubie head preference.
                    NemoManagers.pref.setCubieHeadEnabled(false);
                }

                @Override
                public void onFailToCreatePasscode() {
                    Toast.makeText(getActivity(), R.string.passcode_lock_confirm_error, Toast.LENGTH_SHORT).show();
                    // A failed confirmation leaves the lock off and the box unchecked.
                    passcodeLockPref.setChecked(false);
                }
            });

        }

    }

    @Override
    public Dialog onCreateDialog(int key) {
        Dialog dialog = null;
        switch(key) {
            case PrivacySettingActivity.WAITING_KEY:
                dialog = NemoUIs.createProgressDialog(this, false, R.string.waiting);
                break;
            default:
                break;
        }
        return dialog;
    }

    @Override
    protected void onSettingCreate(Bundle savedInstanceState) {
        getSupportActionBar().setTitle(getString(R.string.privacy_setting_title));
        // On recreation the fragment manager restores the existing fragment, so adding one only on
        // a fresh start avoids two copies.
        if (savedInstanceState == null) {
            final PrivacySettingFragment fragment = new PrivacySettingFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, fragment).commit();
        }
    }
}
