/*
 * Builds the main settings list from a preference resource and wires each entry: the user's own
 * timeline, sticker management, the forum country choice, a backup, and removal of media files.
 * The backup runs on an AsyncTask, which shows the host activity's waiting dialog before the work
 * starts and removes it afterwards, then refreshes the backup summary. onResume refreshes that
 * summary every time the screen comes back. The change listeners return false and set the checkbox
 * themselves after saving.
 */
package com.obtazo.nemo.setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v4.preference.PreferenceFragment;
import android.widget.Toast;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.model.forum.ForumCountry;
import com.obtazo.nemo.sticker.ManageStickerActivity;
import com.obtazo.nemo.timeline.TimelineActivity;
import com.obtazo.nemo.util.KeyValueAdapter;
import com.obtazo.nemo.util.Resources;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SettingFragment extends PreferenceFragment {
    private Preference backupPreference;
    
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        addPreferencesFromResource(R.xml.activity_setting);

        // The own profile is the uid stored in preferences, and the analytics event is logged
        // before the timeline opens.
        getPreferenceScreen().findPreference("profile").setOnPreferenceClickListener(preference -> {
            AnalyticsServices.getInstance().enterTimeline(IAnalyticsService.EnterTimelineFrom.settings_me);
            startActivity(TimelineActivity.createIntent(getActivity(), NemoManagers.pref.getUid()));
            return true;
        });

        getPreferenceScreen().findPreference("sticker_manage").setOnPreferenceClickListener(preference -> {
            Intent intent = new Intent(getActivity(), ManageStickerActivity.class);
            startActivity(intent);
            return true;
        });

        Preference forumCountryPref = getPreferenceScreen().findPreference("forum_country_setting");
        ForumCountry forumCountry = ForumCountry.resolveClientCountry(NemoManagers.forumDaemon.getCountry());
        // The summary shows the country resolved from the stored forum country value, named
        // through its i18n key.
        forumCountryPref.setSummary(String.format(getString(R.string.current_forum_country), Resources.getString(getActivity(), forumCountry.getI18nKey())));
        forumCountryPref.setOnPreferenceClickListener(preference -> {
            final List<ForumCountry> forumCountries = ForumCountry.listClientSupported();
            // keys and values are filled in the same order as forumCountries, so the clicked index
            // which maps straight back to the list entry.
            final String[] keys = new String[forumCountries.size()];
            final String[] values = new String[forumCountries.size()];
            for (int i = 0; i < forumCountries.size(); i++) {
                ForumCountry country = forumCountries.get(i);
                keys[i] = country.name();
                values[i] = Resources.getString(getActivity(), country.getI18nKey());
            }

            final KeyValueAdapter adapter = new KeyValueAdapter(keys, values);
            CustomAlertDialogBuilder.create(getActivity()).setAdapter(adapter, (DialogInterface dialog, int which) -> {
                ForumCountry selected = forumCountries.get(which);
                // The choice is saved and the summary updates at once, but the toast tells the
                // user it applies only after a restart.
                NemoManagers.forumDaemon.changeForumCountry(selected.name());
                forumCountryPref.setSummary(String.format(getString(R.string.current_forum_country), Resources.getString(getActivity(), selected.getI18nKey())));
                Toast.makeText(getActivity(), R.string.take_effect_after_restart, Toast.LENGTH_SHORT).show();
            }).show();
            return false;
        });

        backupPreference = getPreferenceScreen().findPreference("backup_preference");
        backupPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new AsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        // This runs off the main thread. Messages are archived, with 10000L passed
                        // to archiveMessages, only after a backup succeeds; a failed backup leaves
                        // them as they are.
                        boolean result = NemoManagers.backup.backup(NemoManagers.pref.getUid());
                        if (result) {
                            NemoManagers.chattingManager.archiveMessages(10000L);
                        }
                        return result;
                    }
                    
                    @Override
                    protected void onPostExecute(Boolean result) {
                        // The fragment may be detached while the backup runs and getActivity would
                        // then be null, so the dialog removal, the refresh and the toasts are
                        // skipped.
                        if (isAdded()) {
                            getActivity().removeDialog(SettingActivity.SETTING_WAITING_KEY);
                            if (result.booleanValue()) {
                                refreshBackupTime();
                                Toast.makeText(getActivity(), R.string.backup_complete, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), R.string.backup_failed, Toast.LENGTH_SHORT).show();                                
                            }
                        }
                    }
                    
                    @Override
                    protected void onPreExecute() {
                        // Runs on the main thread before doInBackground; the dialog id belongs to
                        // SettingActivity.onCreateDialog, so this relies on that activity being
                        // the host.
                        getActivity().showDialog(SettingActivity.SETTING_WAITING_KEY);
                    }
                }.execute();
                return true;
            }
        });

        final CheckBoxPreference removeMediaFilesPref = (CheckBoxPreference) getPreferenceScreen().findPreference("remove_media_files");
        // The box starts from the stored preference; the listener saves the new value first and
        // then mirrors it on the box.
        removeMediaFilesPref.setChecked(NemoManagers.pref.isRemoveMediaFiles());
        removeMediaFilesPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean b = (Boolean)newValue;
                NemoManagers.pref.setRemoveMediaFiles(b);
                removeMediaFilesPref.setChecked(b);
                return false;
            }
        });
    }
    
    private void refreshBackupTime() {
        Date lastBackupTime = NemoManagers.backup.getLastBackupTime(NemoManagers.pref.getUid());
        // With no backup yet, the same summary template is filled with the not-exists text.
        if (lastBackupTime == null) {
            backupPreference.setSummary(String.format(getText(R.string.last_backup_time).toString(), getText(R.string.backup_not_exists)));
        } else {
            // The pattern gives year/month/day and 24-hour time, so a quarter past two in the
            // afternoon shows as 14:15.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            backupPreference.setSummary(String.format(getText(R.string.last_backup_time).toString(), sdf.format(lastBackupTime)));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing here, not only after a backup, keeps the summary current whenever the screen
        // comes back.
        refreshBackupTime();
    }


}
