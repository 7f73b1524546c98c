/*
 * Notification settings screen. The activity hosts one preference fragment under the tag
 * "prefFragment" and forwards activity results to it. The fragment loads its preference layout in
 * onCreate. In onActivityCreated it adds a master switch to the action bar, binds each checkbox to
 * a getter/setter pair on NemoManagers.pref, and wires two rows that open 24-hour time pickers for
 * the notification start and end times. Values are stored through NemoManagers.pref, and the views
 * are refreshed from it. When the fragment is destroyed it sends a snapshot of the stored settings
 * to AnalyticsServices.
 */
package com.obtazo.nemo.setting;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.support.v4.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TimePicker;
import android.widget.Toast;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.util.NemoUIs;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class NotificationSettingActivity extends BaseSettingActivity {

  @Override protected void onSettingCreate(Bundle savedInstanceState) {

    getSupportActionBar().setTitle(getString(R.string.notification_setting_category));

    // After a configuration change the fragment manager restores the fragment itself, so adding it
    // only on a fresh start avoids a second copy in the container.
    if (savedInstanceState == null) {
      NotificationSettingFragment fragment = new NotificationSettingFragment();
      getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, fragment, "prefFragment").commit();
    }
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {

    super.onActivityResult(requestCode, resultCode, data);
    // The lookup tag must match the one used in onSettingCreate.
    Fragment fragment = getSupportFragmentManager().findFragmentByTag("prefFragment");
    fragment.onActivityResult(requestCode, resultCode, data);

  }

  public static class NotificationSettingFragment extends PreferenceFragment {

    /**
     * The pattern is 24-hour, zero-padded, and shared by every summary and analytics string. Hour
     * 9, minute 5 formats as "09:05".
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
    private Preference notificationTimeStartPref;
    private Preference notificationTimeEndPref;

    /**
     * Holds an hour and minute taken from a stored Date, used to seed the time pickers and to
     * format analytics values.
     */
    private static class NotificationTime {
      public final int hour;
      public final int minute;

      private NotificationTime(int hour, int minute) {

        this.hour = hour;
        this.minute = minute;
      }

      @Override public String toString() {

        // The Date is built only to carry hour and minute into the formatter, so the day part has
        // no effect on the output.
        return dateFormat.format(new Date(0, 0, 0, hour, minute));
      }
    }

    private final TimePickerDialog.OnTimeSetListener startTimeSetListener = new TimePickerDialog.OnTimeSetListener() {


      // Rejects a start at or after the stored end time. With end 22:00, picking 22:00 or 23:15
      // shows the error toast and keeps the old value. Only a valid pick is saved, and the summary
      // is then reread from storage.
      @Override public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

        Date startTime = new Date(0, 0, 0, hourOfDay, minute);
        Date endTimeFromPref = NemoManagers.pref.getNotificationEndTime();
        if (startTime.after(endTimeFromPref) || startTime.equals(endTimeFromPref)) {
          Toast.makeText(getActivity(), R.string.error_set_notification_time, Toast.LENGTH_SHORT).show();
        } else {
          NemoManagers.pref.setNotificationStartTime(hourOfDay, minute);
          String formattedStartTime = dateFormat.format(NemoManagers.pref.getNotificationStartTime());
          notificationTimeStartPref.setSummary(String.format(getString(R.string.notification_time_start_summary), formattedStartTime));
        }
      }
    };

    private final TimePickerDialog.OnTimeSetListener endTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

      // Mirror of the start check: an end at or before the stored start is refused with the same
      // toast. The summary is updated only after the new end is stored.
      @Override public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

        Date endTime = new Date(0, 0, 0, hourOfDay, minute);
        Date startTimeFromPref = NemoManagers.pref.getNotificationStartTime();
        if (endTime.before(startTimeFromPref) || endTime.equals(startTimeFromPref)) {
          Toast.makeText(getActivity(), R.string.error_set_notification_time, Toast.LENGTH_SHORT).show();
        } else {
          NemoManagers.pref.setNotificationEndTime(hourOfDay, minute);
          String formattedEndTime = dateFormat.format(NemoManagers.pref.getNotificationEndTime());
          notificationTimeEndPref.setSummary(String.format(getString(R.string.notification_time_end_summary), formattedEndTime));
        }
      }
    };

    /**
     * Adapts one stored boolean setting to a checkbox. getKey must match a CheckBoxPreference key
     * in R.xml.activity_notification_setting, or the lookup in initNotificationPreference fails.
     */
    interface NotificationPreference {
      public boolean get();      
      public void set(boolean isOn);      
      public String getKey();
    }

    /**
     * Each entry is bound in onActivityCreated and rebound whenever the master switch changes.
     * Adding a checkbox setting means adding an entry here plus the matching key in the preference
     * XML.
     */
    private final NotificationPreference[] prefs = new NotificationPreference[] {
        new NotificationPreference() {
          public boolean get() {
            return NemoManagers.pref.getRingtoneSetting();   
          }
          public void set(boolean isOn){ NemoManagers.pref.setRingtoneSetting(isOn);  
          }
          public String getKey() {
            return "ENABLE_RINGTONE_NOTIFICATION";
          }
        },
        new NotificationPreference() {
          public boolean get() {
            return NemoManagers.pref.getVibrationSetting();   
          }
          public void set(boolean isOn){
            NemoManagers.pref.setVibrationSetting(isOn);  
          }
          public String getKey() {
            return "NOTIFY_VIBRATION_KEY";
          }
        },
        new NotificationPreference() {
          public boolean get() {
            return NemoManagers.pref.isChattingNotificationEnable();   
          }
          public void set(boolean isOn) {
            NemoManagers.pref.setChattingNotificationEnable(isOn); 
          }
          public String getKey() {
            return "chatting_notification";
          }
        },
        new NotificationPreference() {
          public boolean get() {
            return NemoManagers.pref.isNotificationShowContent();   
          }
          public void set(boolean isOn) {
            NemoManagers.pref.setNotificationShowContent(isOn); 
          }
          public String getKey() {
            return "show_notification_content";
          }
        },new NotificationPreference() {
          public boolean get() {
            return NemoManagers.pref.isSmartNotificationOn();   
          }
          public void set(boolean isOn) {
            NemoManagers.pref.setSmartNotification(isOn);
          }
          public String getKey() {
            return "notify_new_arrival_at_bottom";
          }
        },new NotificationPreference() {
          public boolean get() {
            return NemoManagers.pref.isForumReplyNotificationEnable();   
          }
          public void set(boolean isOn) {
            NemoManagers.pref.setForumReplyNotification(isOn);
          }
          public String getKey() {
            return "forum_reply_notification";
          }
        },new NotificationPreference() {
          public boolean get() {
            return NemoManagers.pref.isNotificationTimeEnable();   
          }
          public void set(boolean isOn) {
            NemoManagers.pref.setNotificationTimeEnable(isOn);
          }
          public String getKey() {
            return "notification_time";
          }
        },
    };

    /**
     * Runs after onCreate has loaded the preference XML, so findPreference can resolve every key
     * used below.
     */
    @Override public void onActivityCreated(Bundle savedInstanceState) {

      super.onActivityCreated(savedInstanceState);
      initAllNotificationEnable();
      
      for(NotificationPreference pref : prefs){
        initNotificationPreference(pref);
      }

      initNotifyTimePrefs();
      
    }

    /**
     * Reads the stored end time back into hour and minute with a GregorianCalendar in the default
     * time zone, for the end picker and analytics.
     */
    private NotificationTime getEndTime() {

      Date startTime = NemoManagers.pref.getNotificationEndTime();
      Calendar calendar = new GregorianCalendar();
      calendar.setTime(startTime);
      return new NotificationTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }
    /**
     * Same conversion as getEndTime, applied to the stored start time.
     */
    private NotificationTime getStartTime() {

      Date startTime = NemoManagers.pref.getNotificationStartTime();
      Calendar calendar = new GregorianCalendar();
      calendar.setTime(startTime);
      return new NotificationTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    /**
     * Puts a right-aligned switch with a 16 dp right margin into the action bar as the master
     * toggle for all notifications.
     */
    private void initAllNotificationEnable() {
      SwitchCompat actionBarSwitch = new SwitchCompat(getActivity());
      ((NotificationSettingActivity) getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(true);
      ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
      lp.setMargins(0, 0, NemoUIs.toPixel(getActivity(), 16), 0);
      ((NotificationSettingActivity) getActivity()).getSupportActionBar().setCustomView(actionBarSwitch, lp);

      // Toggling stores the master flag, refreshes every checkbox from storage, and enables or
      // disables the whole preference screen to match.
      actionBarSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
        NemoManagers.pref.setAllNotificationEnable(isChecked);
        for (NotificationPreference pref : prefs) {
          initNotificationPreference(pref);
        }
        getPreferenceScreen().setEnabled(isChecked);
      });
      // The switch starts unchecked, so when the stored flag is true this call fires the listener
      // above. That writes the same value back and rebinds the checkboxes before the loop in
      // onActivityCreated does it again.
      actionBarSwitch.setChecked(NemoManagers.pref.isAllNotificationEnable());
      // Set explicitly because the listener does not fire when the stored flag is false and the
      // switch stays unchecked.
      getPreferenceScreen().setEnabled(NemoManagers.pref.isAllNotificationEnable());
    }

    private void initNotificationPreference(NotificationPreference pref) {

      CheckBoxPreference checkboxPref = (CheckBoxPreference) getPreferenceScreen().findPreference(pref.getKey());
      checkboxPref.setChecked(pref.get());
      // Returning false stops the preference from applying or saving the new value itself. The
      // value is saved only through pref.set, and the checkmark is updated by the explicit
      // setChecked call.
      checkboxPref.setOnPreferenceChangeListener((preference, newValue) -> {
        boolean value = (Boolean) newValue;
        pref.set(value);
        checkboxPref.setChecked(value);
        return false;
      });
    }

    private void initNotifyTimePrefs() {

      // Both rows must exist in the preference XML. These fields are read later by the time-set
      // listeners to refresh summaries.
      notificationTimeStartPref = getPreferenceScreen().findPreference("notification_time_start");
      notificationTimeEndPref = getPreferenceScreen().findPreference("notification_time_end");
      String formattedStartTime = dateFormat.format(NemoManagers.pref.getNotificationStartTime());
      notificationTimeStartPref.setSummary(String.format(getString(R.string.notification_time_start_summary), formattedStartTime));
      String formattedEndTime = dateFormat.format(NemoManagers.pref.getNotificationEndTime());
      notificationTimeEndPref.setSummary(String.format(getString(R.string.notification_time_end_summary), formattedEndTime));
      notificationTimeStartPref.setOnPreferenceClickListener((preference) -> {
        NotificationTime startTime = getStartTime();
        // The picker opens at the currently stored time. The final true selects 24-hour mode, in
        // line with the HH:mm summaries.
        new TimePickerDialog(getActivity(), startTimeSetListener, startTime.hour, startTime.minute, true).show();
        return false;
      });
      notificationTimeEndPref.setOnPreferenceClickListener((preference) -> {
        NotificationTime endTime = getEndTime();
        new TimePickerDialog(getActivity(), endTimeSetListener, endTime.hour, endTime.minute, true).show();
        return false;
      });
    }

    @Override public void onDestroy() {

      // Analytics is sent before the superclass teardown, so each exit from the screen reports the
      // settings as stored at that moment.
      submitAnalytics();
      super.onDestroy();
    }

    @Override public void onCreate(Bundle savedInstanceState) {

      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.activity_notification_setting);
    }

    private void submitAnalytics() {

      boolean isNotificationTimeEnabled = NemoManagers.pref.isNotificationTimeEnable();
      NotificationTime startTime = getStartTime();
      NotificationTime endTime = getEndTime();
      boolean isAllNotificationEnable = NemoManagers.pref.isAllNotificationEnable();
      boolean isRingtoneEnabled = NemoManagers.pref.getRingtoneSetting();
      boolean isVibrationEnabled = NemoManagers.pref.getVibrationSetting();
      boolean isShowNotificationContent = NemoManagers.pref.isNotificationShowContent();
      boolean isForumReplyNotificationEnable = NemoManagers.pref.isForumReplyNotificationEnable();
      
      Map<String, String> params = new HashMap<String, String>();
      // With the master switch on, the six tracked flags are reported as stored. The times are
      // filled in only when the time window is enabled, for example startTime "08:00" and endTime
      // "23:00".
      if (isAllNotificationEnable) {
        params.put("isAllNotificationEnable", Boolean.toString(isAllNotificationEnable));
        params.put("isRingtoneEnable", Boolean.toString(isRingtoneEnabled));
        params.put("isVibrationEnable", Boolean.toString(isVibrationEnabled));
        params.put("isShowNotificationContent", Boolean.toString(isShowNotificationContent));
        params.put("isNotificationTimeEnable", Boolean.toString(isNotificationTimeEnabled));
        params.put("isForumReplyNotificationEnable", Boolean.toString(isForumReplyNotificationEnable));
        if (isNotificationTimeEnabled) {
          params.put("startTime", startTime.toString());
          params.put("endTime", endTime.toString());
        }else{
          params.put("startTime", "");
          params.put("endTime", "");
        }
          
      }else{
        // With the master switch off, every flag is reported as "false" and both times as empty,
        // whatever the individual settings hold.
        params.put("isAllNotificationEnable", "false");
        params.put("isRingtoneEnable", "false");
        params.put("isVibrationEnable", "false");
        params.put("isShowNotificationContent", "false");
        params.put("isNotificationTimeEnable", "false");
        params.put("isForumReplyNotificationEnable", "false");
        params.put("startTime", "");
        params.put("endTime", "");
      }
      AnalyticsServices.getInstance().setNotificationChange(params);
    }
    
  }


}
