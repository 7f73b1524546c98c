/*
 * Shows the help screen as a preference fragment inside the activity's fragment container, with
 * rows for feedback, diagnosis and the version. The fragment counts taps on the version row in
 * versionTaps, and the seventh tap appends an "Engineer" category built from a list of suppliers,
 * one row per supplier. Each supplier is called once to label its row and again on every tap. Each
 * call gives a new instance, so every tap relabels the row from that instance and then runs it.
 */
package com.obtazo.nemo.setting;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.support.v4.preference.PreferenceFragment;

import com.obtazo.nemo.Constants;
import com.obtazo.nemo.R;
import com.obtazo.nemo.setting.engineer.EngineerArchiveDb;
import com.obtazo.nemo.setting.engineer.EngineerBroadCastForumArticleNetworkTime;
import com.obtazo.nemo.setting.engineer.EngineerBuild;
import com.obtazo.nemo.setting.engineer.EngineerChangeTheme;
import com.obtazo.nemo.setting.engineer.EngineerCleanStickers;
import com.obtazo.nemo.setting.engineer.EngineerClearFavoriteForumBoard;
import com.obtazo.nemo.setting.engineer.EngineerClearGenericKeyValue;
import com.obtazo.nemo.setting.engineer.EngineerCreateBoard;
import com.obtazo.nemo.setting.engineer.EngineerDeleteAllUserIcons;
import com.obtazo.nemo.setting.engineer.EngineerDeleteReportAbuseForum;
import com.obtazo.nemo.setting.engineer.EngineerDeleteStickerImages;
import com.obtazo.nemo.setting.engineer.EngineerEnableEnterStickerShop;
import com.obtazo.nemo.setting.engineer.EngineerEvictAll;
import com.obtazo.nemo.setting.engineer.EngineerExportDb;
import com.obtazo.nemo.setting.engineer.EngineerMyUid;
import com.obtazo.nemo.setting.engineer.EngineerNotifyNewAchievement;
import com.obtazo.nemo.setting.engineer.EngineerPurgeAndSyncAds;
import com.obtazo.nemo.setting.engineer.EngineerRecoverGooglePlayStickers;
import com.obtazo.nemo.setting.engineer.EngineerReloadNotices;
import com.obtazo.nemo.setting.engineer.EngineerRerunScheduler;
import com.obtazo.nemo.setting.engineer.EngineerResetAllTips;
import com.obtazo.nemo.setting.engineer.EngineerRestoreStickerPackages;
import com.obtazo.nemo.setting.engineer.EngineerSendDeviceLog;
import com.obtazo.nemo.setting.engineer.EngineerShowDeletedBoard;
import com.obtazo.nemo.setting.engineer.EngineerShowMedalAnimation;
import com.obtazo.nemo.setting.engineer.EngineerTestInvalidSticker;
import com.obtazo.nemo.setting.engineer.EngineerTestS3EndPoint;
import com.obtazo.nemo.setting.engineer.EngineerThrowException;
import com.obtazo.nemo.setting.engineer.EngineerToggleRpcAlwaysFail;
import com.obtazo.nemo.setting.engineer.EngineerTriggerANR;
import com.obtazo.nemo.setting.engineer.EngineerUseDevStickerConfig;
import com.obtazo.nemo.setting.engineer.EnginnerListRecentInteractedBoards;
import com.obtazo.nemo.setting.engineer.IEngineerFunction;
import com.obtazo.nemo.util.MoreFutures;

import java.util.Arrays;
import java.util.List;

/**
 * Help screen: feedback, diagnosis and the version. Tapping the version row seven times opens the
 * hidden engineer menu below it.
 */
public class HelpSettingActivity extends BaseSettingActivity {

  @Override
  protected void onSettingCreate(Bundle savedInstanceState) {
    getSupportActionBar().setTitle(getString(R.string.help_setting_title));
    // On recreation the fragment manager restores the fragment itself, so adding another here
    // would stack a second copy over it.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, new HelpSettingFragment()).commit();
    }
  }

  public static class HelpSettingFragment extends PreferenceFragment {

    /**
     * Compared by equality, so the menu is added on the seventh tap only; later taps keep counting
     * but add nothing more.
     */
    private static final int TAPS_TO_ENGINEER_MENU = 7;

    /**
     * Kept only in this instance and saved nowhere here, so it starts from zero whenever the
     * fragment is created again.
     */
    private int versionTaps;

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.activity_help_setting);
      // The keys "feedback", "diagnosis" and "version" must match the XML resource, since
      // findPreference gives null for a key it does not find.
      getPreferenceScreen().findPreference("feedback").setOnPreferenceClickListener(preference -> {
        startActivity(new Intent(getActivity(), FeedbackSettingActivity.class));
        return true;
      });
      getPreferenceScreen().findPreference("diagnosis").setOnPreferenceClickListener(preference -> {
        startActivity(new Intent(getActivity(), DiagnosisActivity.class));
        return true;
      });
      Preference version = getPreferenceScreen().findPreference("version");
      version.setSummary(Constants.CURRENT_VERSION.toString());
      version.setOnPreferenceClickListener(preference -> {
        versionTaps++;
        // For example, taps one to six only raise the count, the seventh adds the category, and
        // the eighth and later leave it alone.
        if (versionTaps == TAPS_TO_ENGINEER_MENU) {
          showEngineerMenu();
        }
        return true;
      });
    }

    /**
     * One row per engineer function. Each tap runs a fresh instance, since the async ones run
     * only once.
     */
    private void showEngineerMenu() {
      // The category goes onto the screen before any row is put in it, so each row joins an
      // attached group.
      PreferenceCategory category = new PreferenceCategory(getActivity());
      category.setTitle("Engineer");
      getPreferenceScreen().addPreference(category);
      // The supplier is final because the click listener below keeps it and calls it again on
      // every tap.
      for (final MoreFutures.Supplier<IEngineerFunction> factory : engineerFunctions()) {
        Preference preference = new Preference(getActivity());
        category.addPreference(preference);
        // This first instance only fills in the row's title and summary and is never executed.
        factory.supply().showInPreference(preference);
        preference.setOnPreferenceClickListener(clicked -> {
          // A new instance per tap, and the row is relabelled from it before it runs.
          IEngineerFunction function = factory.supply();
          function.showInPreference(clicked);
          function.executeFunction();
          return true;
        });
      }
    }

    /**
     * The list order is the row order. Each lambda runs only when its supplier is called, so
     * getActivity() is read at that moment and not when the list is built.
     */
    private List<MoreFutures.Supplier<IEngineerFunction>> engineerFunctions() {
      return Arrays.<MoreFutures.Supplier<IEngineerFunction>>asList(
          () -> new EngineerBuild(this),
          () -> new EngineerMyUid(this),
          () -> new EngineerExportDb(getActivity()),
          () -> new EngineerArchiveDb(getActivity()),
          () -> new EngineerRerunScheduler(this),
          () -> new EngineerReloadNotices(getActivity()),
          () -> new EngineerPurgeAndSyncAds(this, getActivity()),
          () -> new EngineerResetAllTips(),
          () -> new EngineerChangeTheme(getActivity()),
          () -> new EngineerShowMedalAnimation(getActivity()),
          () -> new EngineerNotifyNewAchievement(),
          () -> new EngineerSendDeviceLog(this),
          () -> new EngineerTestS3EndPoint(this, getActivity()),
          () -> new EngineerToggleRpcAlwaysFail(),
          () -> new EngineerEvictAll(),
          () -> new EngineerClearGenericKeyValue(),
          () -> new EngineerCleanStickers(this, getActivity()),
          () -> new EngineerRestoreStickerPackages(this, getActivity()),
          () -> new EngineerDeleteStickerImages(getActivity()),
          () -> new EngineerRecoverGooglePlayStickers(this),
          () -> new EngineerUseDevStickerConfig(this),
          () -> new EngineerTestInvalidSticker(),
          () -> new EngineerEnableEnterStickerShop(this),
          () -> new EngineerCreateBoard(this),
          () -> new EngineerShowDeletedBoard(),
          () -> new EngineerDeleteReportAbuseForum(this),
          () -> new EngineerClearFavoriteForumBoard(this),
          () -> new EnginnerListRecentInteractedBoards(this),
          () -> new EngineerBroadCastForumArticleNetworkTime(),
          () -> new EngineerThrowException(),
          () -> new EngineerTriggerANR());
    }
  }
}
