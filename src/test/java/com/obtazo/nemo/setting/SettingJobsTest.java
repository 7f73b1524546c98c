package com.obtazo.nemo.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v4.app.FragmentActivity;
import android.support.v4.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.android.service.ChattingAndroidService;
import com.obtazo.nemo.android.service.FileTransferAndroidService;
import com.obtazo.nemo.android.service.MediaType;
import com.obtazo.nemo.setting.wallpaper.WallpaperSettingActivity;
import com.obtazo.nemo.storage.DeviceExternalStorage;
import com.obtazo.nemo.testing.AppServices;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.TestAccounts;
import com.obtazo.nemo.theme.NemoThemeEnum;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest {

  private static PreferenceFragment fragmentOf(FragmentActivity activity) {
    return (PreferenceFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
  }

  private static <T extends Activity> T open(Class<T> screen) {
    return Robolectric.buildActivity(screen, new Intent().setClassName("com.obtazo.nemo", screen.getName())).setup().get();
  }

  /** Clicks the row of a preference in the list the screen shows, as the user taps it. */
  private static Preference click(FragmentActivity activity, String key) {
    PreferenceFragment fragment = fragmentOf(activity);
    PreferenceScreen screen = fragment.getPreferenceScreen();
    ListView list = (ListView) fragment.getView();
    ListAdapter adapter = list.getAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      Object item = adapter.getItem(i);
      if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
        list.performItemClick(null, i, i);
        Background.idleMainLooper();
        return screen.findPreference(key);
      }
    }
    fail("no row " + key);
    return null;
  }

  private static Intent next(Activity activity) {
    Intent next = shadowOf(activity).getNextStartedActivity();
    assertNotNull(next);
    return next;
  }

  // T1: each settings screen is reached from the hub by its entry (back up now: the host keeps the
  // database in memory, so there's no file to copy)
  @Test
  public void hubReachesEachSettingsScreen() throws Exception {
    TestAccounts.signUp("Hub");
    AppServices.run(FileTransferAndroidService.class);
    AppServices.bindable(FileTransferAndroidService.class);
    SettingActivity hub = open(SettingActivity.class);
    Class<?>[] screens = { NotificationSettingActivity.class, PrivacySettingActivity.class,
        ChatGroupSettingActivity.class, CameraSettingActivity.class, WallpaperSettingActivity.class,
        BlockListActivity.class, HelpSettingActivity.class };
    String[] keys = { "notification_setting", "privacy_setting", "chat_group_setting", "camera_setting",
        "wallpaper_setting", "block_list", "help_setting" };
    for (int i = 0; i < keys.length; i++) {
      click(hub, keys[i]);
      Intent intent = next(hub);
      assertEquals(screens[i].getName(), intent.getComponent().getClassName());
      assertFalse(Robolectric.buildActivity(screens[i].asSubclass(Activity.class), intent).setup().get().isFinishing());
    }
    CheckBoxPreference removeMedia = (CheckBoxPreference) click(hub, "remove_media_files");
    assertEquals(removeMedia.isChecked(), NemoManagers.pref.isRemoveMediaFiles());
  }

  // T2
  @Test
  public void notificationSettingsAreStored() throws Exception {
    TestAccounts.signUp("Notify");
    NotificationSettingActivity screen = open(NotificationSettingActivity.class);
    boolean before = NemoManagers.pref.isChattingNotificationEnable();
    CheckBoxPreference chats = (CheckBoxPreference) click(screen, "chatting_notification");
    assertEquals(!before, NemoManagers.pref.isChattingNotificationEnable());
    assertEquals(!before, chats.isChecked());
  }

  // T3: the public profile goes to the server over the chat connection
  @Test
  public void publicProfileIsSentToTheServer() throws Exception {
    TestAccounts.signUp("Privacy");
    AppServices.run(ChattingAndroidService.class);
    PrivacySettingActivity screen = open(PrivacySettingActivity.class);
    boolean before = NemoManagers.pref.isSpacePublicProfile();
    CheckBoxPreference publicProfile = (CheckBoxPreference) click(screen, "space_public_profile");
    Background.until(() -> NemoManagers.pref.isSpacePublicProfile() != before);
    assertEquals(!before, publicProfile.isChecked());
  }

  // T4
  @Test
  public void enterToSendIsStored() throws Exception {
    TestAccounts.signUp("Chats");
    ChatGroupSettingActivity screen = open(ChatGroupSettingActivity.class);
    boolean before = NemoManagers.pref.isPressEnterToSend();
    click(screen, "press_enter_to_send_preference");
    assertEquals(!before, NemoManagers.pref.isPressEnterToSend());
  }

  // T5
  @Test
  public void hidingPicturesFromGalleryLeavesNoMediaFile() throws Exception {
    TestAccounts.signUp("Camera");
    CameraSettingActivity screen = open(CameraSettingActivity.class);
    File folder = DeviceExternalStorage.getInstance().getFile(MediaType.PICTURE.getLocalPreserveFolder());
    folder.mkdirs();
    click(screen, "hide_pictures_from_gallery");
    assertEquals(NemoManagers.pref.isHidePicturesFromGallery(), new File(folder, ".nomedia").exists());
    assertTrue(NemoManagers.pref.isHidePicturesFromGallery());
  }

  // T7: help -> diagnosis -> analyze: two reconnect rounds, then the report goes out by e-mail
  @Test
  public void diagnosisMailsAReport() throws Exception {
    TestAccounts.signUp("Diagnose");
    AppServices.run(ChattingAndroidService.class);
    HelpSettingActivity help = open(HelpSettingActivity.class);
    click(help, "diagnosis");
    DiagnosisActivity screen = (DiagnosisActivity) Robolectric.buildActivity(DiagnosisActivity.class, next(help)).setup().get();
    click(screen, "analyze_preference");
    AlarmManager alarms = (AlarmManager) screen.getSystemService(Context.ALARM_SERVICE);
    Background.until(() -> {
      // the reconnect alarms go off, as the system's would
      for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
        if ("com.obtazo.nemo.ACTION_RECONNECT".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
          alarms.cancel(alarm.operation);
          alarm.operation.send();
        }
      }
      return shadowOf(screen).peekNextStartedActivity() != null;
    });
    Intent mail = next(screen);
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    assertEquals("application/zip", mail.getType());
  }

  // T8: help -> feedback -> an e-mail to the support address
  @Test
  public void feedbackIsSentByMail() throws Exception {
    TestAccounts.signUp("Feedback");
    HelpSettingActivity help = open(HelpSettingActivity.class);
    click(help, "feedback");
    Intent feedback = next(help);
    FeedbackSettingActivity screen = (FeedbackSettingActivity) Robolectric.buildActivity(FeedbackSettingActivity.class,
        feedback).setup().get();
    click(screen, "send_feedback");
    Intent mail = next(screen);
    assertEquals(Intent.ACTION_SENDTO, mail.getAction());
    assertEquals("mailto", mail.getData().getScheme());
  }

  // T9: seven taps on the version open the engineer menu; switching the theme re-themes screens
  @Test
  public void engineerMenuSwitchesTheTheme() throws Exception {
    TestAccounts.signUp("Engineer");
    HelpSettingActivity help = open(HelpSettingActivity.class);
    for (int i = 0; i < 7; i++) {
      click(help, "version");
    }
    PreferenceScreen screen = fragmentOf(help).getPreferenceScreen();
    Preference theme = null;
    for (int i = 0; i < screen.getPreferenceCount(); i++) {
      if (screen.getPreference(i) instanceof android.preference.PreferenceGroup) {
        android.preference.PreferenceGroup group = (android.preference.PreferenceGroup) screen.getPreference(i);
        for (int j = 0; j < group.getPreferenceCount(); j++) {
          if (group.getPreference(j).getSummary() != null && group.getPreference(j).getSummary().toString().contains("NORMAL")) {
            theme = group.getPreference(j);
          }
        }
      }
    }
    assertNotNull(theme);
    theme.getOnPreferenceClickListener().onPreferenceClick(theme);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    shadowOf(dialog).clickOnItem(NemoThemeEnum.CHINESE_NEW_YEAR.ordinal());
    Background.idleMainLooper();
    assertEquals(NemoThemeEnum.CHINESE_NEW_YEAR, NemoManagers.pref.getThemeEnum());
    assertTrue(help.isFinishing());
    SettingActivity settings = open(SettingActivity.class);
    assertEquals((long) R.style.NemoTheme_Setting_CNY, (long) shadowOf(settings).callGetThemeResId());
  }

}
