/*
 * Walks the settings hub reached from Home's menu and the screens behind it, and checks that each
 * choice lands where it should: in NemoManagers.pref, on the server, in files, or in a started
 * mail intent. The helpers click preference rows by key through the fragment's ListView adapter,
 * so the real item-click path runs. They also read the next started activity's intent and build
 * the target screen from that intent. On the help screen, seven taps on the version row add the
 * engineer menu, whose entries are found by title. Each test signs up its own account first and
 * starts only the services it needs.
 */
package com.obtazo.nemo.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.achievement.NewAchievementDialogFragment;
import com.obtazo.nemo.android.service.ChattingAndroidService;
import com.obtazo.nemo.android.service.FileTransferAndroidService;
import com.obtazo.nemo.android.service.MediaType;
import com.obtazo.nemo.crypt.Encryption;
import com.obtazo.nemo.model.account.AccountDto;
import com.obtazo.nemo.model.achievement.AchievementDto;
import com.obtazo.nemo.model.forum.ForumCountry;
import com.obtazo.nemo.setting.wallpaper.WallpaperSettingActivity;
import com.obtazo.nemo.sticker.ManageStickerActivity;
import com.obtazo.nemo.storage.DeviceExternalStorage;
import com.obtazo.nemo.testing.AppServices;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.HomeMenu;
import com.obtazo.nemo.testing.OtherDevice;
import com.obtazo.nemo.testing.StickerDownload;
import com.obtazo.nemo.testing.TestAccounts;
import com.obtazo.nemo.theme.NemoThemeEnum;
import com.obtazo.nemo.timeline.TimelineActivity;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest {

  /**
   * Each screen here hosts a support PreferenceFragment in R.id.fragmentContainer. Any other
   * fragment there makes the cast throw.
   */
  private static PreferenceFragment fragmentOf(FragmentActivity activity) {
    return (PreferenceFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
  }

  /** Home's menu -> Settings, then the hub's row of key, which opens screen. */
  private static <T extends Activity> T open(String key, Class<T> screen) {
    SettingActivity hub = HomeMenu.openSettings();
    click(hub, key);
    Intent intent = next(hub);
    // The screen's class is checked before it is built, so a wrong hub entry fails on this
    // assertion rather than later on a cast.
    assertEquals(screen.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(screen, intent).setup().get();
  }

  /** Clicks the row of a preference in the list the screen shows, as the user taps it. */
  private static Preference click(FragmentActivity activity, String key) {
    PreferenceFragment fragment = fragmentOf(activity);
    PreferenceScreen screen = fragment.getPreferenceScreen();
    // The fragment's root view is taken to be the ListView of its rows. Searching the adapter by
    // key yields the row position that performItemClick needs.
    ListView list = (ListView) fragment.getView();
    ListAdapter adapter = list.getAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      Object item = adapter.getItem(i);
      if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
        // performItemClick goes through the preference list's item-click handling, so listeners,
        // toggles and intent launches run as they would on a tap. The view is null, and position
        // and id are both i.
        list.performItemClick(null, i, i);
        // Idling the main looper lets posted work, such as dialogs and preference writes, finish
        // before the caller asserts.
        Background.idleMainLooper();
        // The preference is returned so the caller can read its checked state or summary after the
        // click.
        return screen.findPreference(key);
      }
    }
    // fail throws, so the return below it only satisfies the compiler.
    fail("no row " + key);
    return null;
  }

  private static Intent next(Activity activity) {
    // getNextStartedActivity removes the intent it returns, so each call sees the next launch. The
    // null check fails when a click started nothing.
    Intent next = shadowOf(activity).getNextStartedActivity();
    assertNotNull(next);
    return next;
  }

  // Home's menu opens the hub, which reaches each settings screen by its entry
  @Test
  public void hubReachesEachSettingsScreen() throws Exception {
    TestAccounts.signUp("Hub");
    AppServices.run(FileTransferAndroidService.class);
    AppServices.bindable(FileTransferAndroidService.class);
    SettingActivity hub = HomeMenu.openSettings();
    click(hub, "profile");
    // The profile and sticker rows are checked only by the class they start. Those screens are not
    // built.
    assertEquals(TimelineActivity.class.getName(), next(hub).getComponent().getClassName());
    click(hub, "sticker_manage");
    assertEquals(ManageStickerActivity.class.getName(), next(hub).getComponent().getClassName());
    // screens and keys are parallel arrays: keys[i] must open screens[i], so both arrays must
    // change together.
    Class<?>[] screens = { NotificationSettingActivity.class, PrivacySettingActivity.class,
        ChatGroupSettingActivity.class, CameraSettingActivity.class, WallpaperSettingActivity.class,
        BlockListActivity.class, HelpSettingActivity.class };
    String[] keys = { "notification_setting", "privacy_setting", "chat_group_setting", "camera_setting",
        "wallpaper_setting", "block_list", "help_setting" };
    for (int i = 0; i < keys.length; i++) {
      click(hub, keys[i]);
      Intent intent = next(hub);
      assertEquals(screens[i].getName(), intent.getComponent().getClassName());
      // Each screen must get through setup without finishing itself.
      assertFalse(Robolectric.buildActivity(screens[i].asSubclass(Activity.class), intent).setup().get().isFinishing());
    }
    CheckBoxPreference removeMedia = (CheckBoxPreference) click(hub, "remove_media_files");
    // After the click, the remove-media checkbox must agree with the stored preference, whichever
    // way it toggled.
    assertEquals(removeMedia.isChecked(), NemoManagers.pref.isRemoveMediaFiles());
  }

  // The forum-country dialog names the countries; the choice is stored and shown
  @Test
  public void forumCountryIsChosenByName() throws Exception {
    TestAccounts.signUp("Country");
    SettingActivity hub = HomeMenu.openSettings();
    Preference country = click(hub, "forum_country_setting");
    ListView rows = ShadowAlertDialog.getLatestAlertDialog().getListView();
    // JP's index in the client-supported list is used as its dialog row, which holds only if the
    // dialog lists countries in that same order.
    int jp = ForumCountry.listClientSupported().indexOf(ForumCountry.JP);
    // The row view is built from the dialog's adapter so the test can read the name actually
    // shown.
    TextView row = (TextView) rows.getAdapter().getView(jp, null, rows).findViewById(android.R.id.text1);
    assertEquals(hub.getString(R.string.forum_country_jp), row.getText().toString());
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(jp);
    assertEquals("JP", NemoManagers.pref.getCurrentForumCountry());
    // The summary is the current-country format string filled with the chosen country's display
    // name.
    assertEquals(hub.getString(R.string.current_forum_country, hub.getString(R.string.forum_country_jp)),
        country.getSummary().toString());
  }

  // Back up now writes the database's backup file and shows its time
  @Test
  public void backupNowWritesABackupFile() throws Exception {
    TestAccounts.signUp("Backup");
    SettingActivity hub = HomeMenu.openSettings();
    Preference backup = click(hub, "backup_preference");
    // Backing up completes asynchronously, so the test polls until the completion toast appears.
    Background.until(() -> hub.getString(R.string.backup_complete).equals(ShadowToast.getTextOfLatestToast()));
    String uid = NemoManagers.pref.getUid();
    // The first backup listed for this uid must be a non-empty file.
    assertTrue(NemoManagers.nemoFileService.listAllBackups(uid).iterator().next().length() > 0);
    // The app's recorded backup time is formatted to the minute, so the expected summary does not
    // depend on when this line runs.
    String time = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(NemoManagers.backup.getLastBackupTime(uid));
    assertEquals(hub.getString(R.string.last_backup_time, time), backup.getSummary().toString());
  }

  @Test
  public void notificationSettingsAreStored() throws Exception {
    TestAccounts.signUp("Notify");
    NotificationSettingActivity screen = open("notification_setting", NotificationSettingActivity.class);
    // The value before the click is read first, so the test holds whatever the default is. One
    // click must flip both the preference and the checkbox.
    boolean before = NemoManagers.pref.isChattingNotificationEnable();
    CheckBoxPreference chats = (CheckBoxPreference) click(screen, "chatting_notification");
    assertEquals(!before, NemoManagers.pref.isChattingNotificationEnable());
    assertEquals(!before, chats.isChecked());
  }

  // The public profile goes to the server over the chat connection
  @Test
  public void publicProfileIsSentToTheServer() throws Exception {
    TestAccounts.signUp("Privacy");
    AppServices.run(ChattingAndroidService.class);
    PrivacySettingActivity screen = open("privacy_setting", PrivacySettingActivity.class);
    boolean before = NemoManagers.pref.isSpacePublicProfile();
    CheckBoxPreference publicProfile = (CheckBoxPreference) click(screen, "space_public_profile");
    // The stored value changes asynchronously, after the send over the chat connection, so the
    // test waits for it to flip before checking the checkbox.
    Background.until(() -> NemoManagers.pref.isSpacePublicProfile() != before);
    assertEquals(!before, publicProfile.isChecked());
  }

  @Test
  public void enterToSendIsStored() throws Exception {
    TestAccounts.signUp("Chats");
    ChatGroupSettingActivity screen = open("chat_group_setting", ChatGroupSettingActivity.class);
    boolean before = NemoManagers.pref.isPressEnterToSend();
    // One click must flip the stored enter-to-send flag, whatever its default.
    click(screen, "press_enter_to_send_preference");
    assertEquals(!before, NemoManagers.pref.isPressEnterToSend());
  }

  @Test
  public void hidingPicturesFromGalleryLeavesNoMediaFile() throws Exception {
    TestAccounts.signUp("Camera");
    CameraSettingActivity screen = open("camera_setting", CameraSettingActivity.class);
    File folder = DeviceExternalStorage.getInstance().getFile(MediaType.PICTURE.getLocalPreserveFolder());
    // The picture folder is created first, so the setting has a folder in which to write or remove
    // .nomedia.
    folder.mkdirs();
    click(screen, "hide_pictures_from_gallery");
    // The .nomedia file must exist exactly when hiding is on.
    assertEquals(NemoManagers.pref.isHidePicturesFromGallery(), new File(folder, ".nomedia").exists());
    // A single click must turn hiding on, so this test expects the default to be off.
    assertTrue(NemoManagers.pref.isHidePicturesFromGallery());
  }

  // A blocked user is listed, and unblocking goes to the server and empties the list
  @Test
  public void blockedUserIsListedAndUnblocked() throws Exception {
    // Bob's device is closed when the block closes, even if an assertion fails.
    try (OtherDevice bob = new OtherDevice("Bob")) {
      TestAccounts.signUp("Blocker");
      AppServices.run(ChattingAndroidService.class);
      AtomicReference<AccountDto> found = new AtomicReference<>();
      // The lookup answers through a callback, so its result is collected into an AtomicReference
      // and polled for.
      NemoManagers.accountService.findAccountByUid(bob.uid, true).consume(found::set);
      Background.until(() -> found.get() != null);
      AtomicReference<Boolean> blocked = new AtomicReference<>();
      // Blocking also answers through a callback, and any completion counts as done.
      NemoManagers.friendDaemon.blockAccount(found.get()).consume(v -> blocked.set(true));
      Background.until(() -> blocked.get() != null);

      BlockListActivity screen = open("block_list", BlockListActivity.class);
      ListView list = (ListView) screen.findViewById(R.id.blockedMemberListView);
      // Bob must be the only blocked member listed.
      assertEquals(1, list.getAdapter().getCount());
      list.performItemClick(null, 0, 0);
      // The first item of the row's dialog is the one taken to unblock.
      shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
      // The test waits until both the friend manager's blocked list and the screen's adapter are
      // empty.
      Background.until(() -> NemoManagers.friendManager.listBlockedFriends().isEmpty() && list.getAdapter().getCount() == 0);
    }
  }

  /**
   * Shared setup for both diagnosis tests. It returns the controller rather than the activity, so
   * a caller can also recreate the screen.
   */
  private static ActivityController<DiagnosisActivity> openDiagnosis() throws Exception {
    TestAccounts.signUp("Diagnose");
    AppServices.run(ChattingAndroidService.class);
    HelpSettingActivity help = open("help_setting", HelpSettingActivity.class);
    click(help, "diagnosis");
    return Robolectric.buildActivity(DiagnosisActivity.class, next(help)).setup();
  }

  // Help -> diagnosis -> analyze: two reconnect rounds, then the report goes out by e-mail; its
  // S3 section times the stand-in, the one storage end point with the nemo.server setting
  @Test
  public void diagnosisMailsAReport() throws Exception {
    DiagnosisActivity screen = openDiagnosis().get();
    click(screen, "analyze_preference");
    AlarmManager alarms = (AlarmManager) screen.getSystemService(Context.ALARM_SERVICE);
    Background.until(() -> {
      // the reconnect alarms go off, as the system's would
      for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
        if ("com.obtazo.nemo.ACTION_RECONNECT".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
          // The alarm is cancelled before it is sent, so the next poll does not fire the same
          // reconnect again.
          alarms.cancel(alarm.operation);
          alarm.operation.send();
        }
      }
      // Polling stops once the screen has started an activity, which is the mail. peek leaves that
      // intent for next().
      return shadowOf(screen).peekNextStartedActivity() != null;
    });
    Intent mail = next(screen);
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    assertEquals("application/zip", mail.getType());
    // The attachment's path is read as a zip file, and its first entry holds the report.
    try (ZipInputStream zip = new ZipInputStream(new FileInputStream(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()))) {
      zip.getNextEntry();
      // The entry's text is decrypted with the app's own AES encryption.
      String report = Encryption.createAESEncryption().decrypt(IOUtils.toString(zip, StandardCharsets.UTF_8));
      // The report is passed as the failure message, so a miss shows the whole report. The S3 line
      // must name the nemo.server host followed by a colon.
      assertTrue(report, report.contains("pick s3 endpoints : " + System.getProperty("nemo.server") + ":"));
    }
  }

  // Help -> diagnosis -> analyze, and the screen turns while the logs are gathered: the gathering
  // ends without harm, and the turned screen offers the analysis again
  @Test
  public void diagnosisScreenTurnsWhileGathering() throws Exception {
    ActivityController<DiagnosisActivity> screen = openDiagnosis();
    PausedExecutorService gathering = new PausedExecutorService();
    // AsyncTask work is held in the paused executor until runAll, so the screen can turn while the
    // gathering is still pending.
    ShadowPausedAsyncTask.overrideExecutor(gathering);
    click(screen.get(), "analyze_preference");
    // recreate tears down the activity and builds a new one while the task is still queued.
    screen.recreate();
    Background.call(gathering::runAll);
    // screen.get() is now the recreated activity, whose fragment must still offer the analyze row.
    assertNotNull(fragmentOf(screen.get()).getPreferenceScreen().findPreference("analyze_preference"));
  }

  // Help -> feedback -> an e-mail to the support address
  @Test
  public void feedbackIsSentByMail() throws Exception {
    TestAccounts.signUp("Feedback");
    HelpSettingActivity help = open("help_setting", HelpSettingActivity.class);
    click(help, "feedback");
    Intent feedback = next(help);
    FeedbackSettingActivity screen = (FeedbackSettingActivity) Robolectric.buildActivity(FeedbackSettingActivity.class,
        feedback).setup().get();
    click(screen, "send_feedback");
    Intent mail = next(screen);
    // Feedback must go out as an ACTION_SENDTO with a mailto address rather than an attachment.
    assertEquals(Intent.ACTION_SENDTO, mail.getAction());
    assertEquals("mailto", mail.getData().getScheme());
  }

  // Seven taps on the version open the engineer menu; "Export database" copies the app's
  // database out; switching the theme re-themes screens
  @Test
  public void engineerMenuSwitchesTheTheme() throws Exception {
    TestAccounts.signUp("Engineer");
    HelpSettingActivity help = open("help_setting", HelpSettingActivity.class);
    // Seven taps on the version row add the engineer menu to the help screen.
    for (int i = 0; i < 7; i++) {
      click(help, "version");
    }
    PreferenceScreen screen = fragmentOf(help).getPreferenceScreen();
    Preference theme = null;
    Preference export = null;
    // Only groups directly under the screen are searched. The theme row is recognised by "NORMAL"
    // in its summary and the export row by its title.
    for (int i = 0; i < screen.getPreferenceCount(); i++) {
      if (screen.getPreference(i) instanceof android.preference.PreferenceGroup) {
        android.preference.PreferenceGroup group = (android.preference.PreferenceGroup) screen.getPreference(i);
        for (int j = 0; j < group.getPreferenceCount(); j++) {
          if (group.getPreference(j).getSummary() != null && group.getPreference(j).getSummary().toString().contains("NORMAL")) {
            theme = group.getPreference(j);
          }
          if ("Export database".equals(String.valueOf(group.getPreference(j).getTitle()))) {
            export = group.getPreference(j);
          }
        }
      }
    }
    // The click listener is called directly, because these rows are found through the groups, not
    // in the clicked list. A missing export row throws here.
    export.getOnPreferenceClickListener().onPreferenceClick(export);
    // Exporting must leave a non-empty nemo.db on external storage.
    assertTrue(DeviceExternalStorage.getInstance().getFile("nemo.db").length() > 0);
    assertNotNull(theme);
    theme.getOnPreferenceClickListener().onPreferenceClick(theme);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // The dialog's item position is taken as the theme's enum ordinal, so the dialog must list
    // themes in enum order.
    shadowOf(dialog).clickOnItem(NemoThemeEnum.CHINESE_NEW_YEAR.ordinal());
    Background.idleMainLooper();
    assertEquals(NemoThemeEnum.CHINESE_NEW_YEAR, NemoManagers.pref.getThemeEnum());
    // Choosing a theme finishes the help screen, so screens reopen with the new theme.
    assertTrue(help.isFinishing());
    SettingActivity settings = HomeMenu.openSettings();
    // A newly opened hub must use the Chinese New Year settings style. Both values are cast to
    // long so assertEquals compares numbers.
    assertEquals((long) R.style.NemoTheme_Setting_CNY, (long) shadowOf(settings).callGetThemeResId());
  }

  // Engineer menu -> medal animation -> "Play All": nothing before the medals arrive, then each
  // medal the server lists, one dialog after another
  @Test
  public void engineerMedalAnimationPlaysEveryMedal() throws Exception {
    String uid = TestAccounts.signUp("Engineer").getAccount().getUid();
    HelpSettingActivity help = open("help_setting", HelpSettingActivity.class);
    for (int i = 0; i < 7; i++) {
      click(help, "version");
    }
    // The entry is found by its exact title string.
    Preference medals = engineerEntry(help, "測試成就動畫");
    medals.getOnPreferenceClickListener().onPreferenceClick(medals);
    // Item 2 is taken as "Play All". With no medals listed yet, it must show no medal dialog.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
    Background.idleMainLooper();
    assertNull(help.getSupportFragmentManager().findFragmentByTag(NewAchievementDialogFragment.class.getSimpleName()));

    medals.getOnPreferenceClickListener().onPreferenceClick(medals);
    AtomicReference<List<AchievementDto>> listed = new AtomicReference<>();
    // The achievements are listed for this account, and the test waits until the list arrives
    // before trying again.
    NemoManagers.achievementDaemon.listAchievements(uid).consume(listed::set);
    Background.until(() -> listed.get() != null);
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
    Background.idleMainLooper();
    int shown = 0;
    Fragment dialog;
    // Each confirm must dismiss the current medal dialog and let the next one appear. The count of
    // dialogs shown must then equal the number of medals listed.
    while ((dialog = help.getSupportFragmentManager().findFragmentByTag(NewAchievementDialogFragment.class.getSimpleName())) != null) {
      shown++;
      dialog.getView().findViewById(R.id.confirmBtn).performClick();
      Background.idleMainLooper();
    }
    assertEquals(listed.get().size(), shown);
  }

  /** The engineer menu's row of the given title (the menu is open). */
  private static Preference engineerEntry(HelpSettingActivity help, String title) {
    PreferenceScreen screen = fragmentOf(help).getPreferenceScreen();
    for (int i = 0; i < screen.getPreferenceCount(); i++) {
      // Only groups directly under the screen are searched, and the first row whose title matches
      // is returned.
      if (screen.getPreference(i) instanceof android.preference.PreferenceGroup) {
        android.preference.PreferenceGroup group = (android.preference.PreferenceGroup) screen.getPreference(i);
        for (int j = 0; j < group.getPreferenceCount(); j++) {
          if (title.equals(String.valueOf(group.getPreference(j).getTitle()))) {
            return group.getPreference(j);
          }
        }
      }
    }
    // fail throws, so the return below it only satisfies the compiler.
    fail("no engineer entry " + title);
    return null;
  }

  // Engineer menu: after a package got from the shop is lost with the emptied sticker tables,
  // "Restore sticker packages" loads it again and says so
  @Test
  public void engineerRestoresStickerPackages() throws Exception {
    TestAccounts.signUp("Engineer");
    // Both services run, so the package can be fetched from the shop and its files transferred.
    AppServices.run(ChattingAndroidService.class, FileTransferAndroidService.class);
    StickerDownload.free("smiles");
    HelpSettingActivity help = open("help_setting", HelpSettingActivity.class);
    for (int i = 0; i < 7; i++) {
      click(help, "version");
    }
    Preference clean = engineerEntry(help, "清空 sticker 相關 tables");
    clean.getOnPreferenceClickListener().onPreferenceClick(clean);
    // The test waits until the package is gone and the sticker root's update time is set again,
    // which shows the clean-up has finished.
    Background.until(() -> NemoManagers.stickerManager.findLocalStickerPackage("smiles") == null
        && NemoManagers.stickerManager.getRootLastUpdatedTime() > 0);
    Preference restore = engineerEntry(help, "Restore sticker packages");
    restore.getOnPreferenceClickListener().onPreferenceClick(restore);
    // Restoring completes asynchronously and reports by toast, after which the package must be
    // local again.
    Background.until(() -> "Restore complete".equals(ShadowToast.getTextOfLatestToast()));
    assertNotNull(NemoManagers.stickerManager.findLocalStickerPackage("smiles"));
  }
}
