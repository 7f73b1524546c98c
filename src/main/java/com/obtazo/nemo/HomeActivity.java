/*
 * Builds the home pager from the HomeTab enum, where each constant's ordinal is its page position.
 * Intent extras are routed to the pager both at creation and in onNewIntent. A header above the
 * pager is slid by scrollTab as the tab lists scroll, and it is reset whenever a page is selected.
 * A broadcast receiver, registered in onLoggedInCreate and unregistered in onDestroy, updates the
 * notifications count. Permission requests and their results are passed to one PermissionManager.
 */
package com.obtazo.nemo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.astuetz.PagerSlidingTabStrip;
import com.nineoldandroids.view.ViewHelper;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.achievement.NewAchievementDialogFragment;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.chat.ChattingActivity;
import com.obtazo.nemo.chat.widget.ChatGroupListFragment;
import com.obtazo.nemo.home.SpaceTabFragmentsFactory;
import com.obtazo.nemo.home.SpaceTabPagerAdapter;
import com.obtazo.nemo.main.MainFriendListView;
import com.obtazo.nemo.main.MainHotArticlesFragment;
import com.obtazo.nemo.main.MainTongZhiView;
import com.obtazo.nemo.setting.SettingActivity;
import com.obtazo.nemo.tongzhi.TongZhiEvent;

import java.util.List;

/**
 * The home screen: tabs for chats, friends, the forum and notifications; the toolbar menu opens
 * the settings.
 * Extras: "FROM" (who opened it), "HOME_TAB" (the tab to show), "SHOW_CHATGROUP_LIST" (show the
 * chats tab) and "CHAT_GROUP_TOPIC" (open that chat on top, as home-screen shortcuts do).
 */
public class HomeActivity extends BaseFragmentActivity implements PermissionInterface {

  private static final String FROM = "FROM";
  private static final String HOME_TAB = "HOME_TAB";
  private static final String SHOW_CHATGROUP_LIST = "SHOW_CHATGROUP_LIST";
  private static final String CHAT_GROUP_TOPIC = "CHAT_GROUP_TOPIC";

  public enum HomeTab {
    CHATS, FRIENDS, FORUM, NOTIFICATIONS
  }

  /**
   * FROM is always set. HOME_TAB is set only by the three-argument form, which stores the enum as
   * a Serializable extra.
   */
  public static class CreateIntent extends Intent {

    public CreateIntent(Context context, String from) {
      super(context, HomeActivity.class);
      putExtra(FROM, from);
    }

    public CreateIntent(Context context, String from, HomeTab tab) {
      this(context, from);
      putExtra(HOME_TAB, tab);
    }
  }

  /**
   * Positions map to HomeTab by ordinal, so the enum's declaration order is the tab order and
   * adding a constant adds a tab. Any constant not named in the switches gets the notifications
   * fragment and title.
   */
  private final SpaceTabFragmentsFactory<HomeTab> tabFragments = new SpaceTabFragmentsFactory<HomeTab>() {
    @Override
    public int getCount() {
      return HomeTab.values().length;
    }

    @Override
    public Fragment newInstance(int position) {
      switch (getTag(position)) {
        case CHATS:
          return new ChatGroupListFragment();
        case FRIENDS:
          return new MainFriendListView();
        case FORUM:
          return new MainHotArticlesFragment();
        default:
          return new MainTongZhiView();
      }
    }

    @Override
    public CharSequence getPageTitle(int position) {
      switch (getTag(position)) {
        case CHATS:
          return getString(R.string.chats_tab);
        case FRIENDS:
          return getString(R.string.friends_tab);
        case FORUM:
          return getString(R.string.forum_tab);
        default:
          return getString(R.string.tong_zhi_tab);
      }
    }

    @Override
    public int getPosition(HomeTab tag) {
      return tag.ordinal();
    }

    @Override
    public HomeTab getTag(int position) {
      // A position outside 0 to values().length - 1 throws ArrayIndexOutOfBoundsException.
      return HomeTab.values()[position];
    }
  };

  private final BroadcastReceiver tongZhiReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Only the remaining-count event is handled; if the count extra is missing, the badge shows
      // 0.
      if (TongZhiEvent.match(intent, TongZhiEvent.REMAIN_COUNT_CHANGED)) {
        tabAdapter.updateCount(HomeTab.NOTIFICATIONS, intent.getIntExtra(TongZhiEvent.REMAIN_COUNT, 0));
      }
    }
  };

  private PermissionManager permissionManager;
  private SpaceTabPagerAdapter tabAdapter;
  private ViewPager viewPager;
  private View header;

  @Override
  protected ActionBarStyle getActionBarStyle() {
    return ActionBarStyle.NO;
  }

  @Override
  public boolean hasImageLoader() {
    return true;
  }

  @Override
  protected void onLoggedInCreate(Bundle savedInstanceState) {
    // The layout must be set before the findViewById calls below, or they return null.
    setContentView(R.layout.activity_home);
    permissionManager = new PermissionManager(this);
    header = findViewById(R.id.homeHeader);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    viewPager = (ViewPager) findViewById(R.id.pager);
    tabAdapter = new SpaceTabPagerAdapter(getSupportFragmentManager(), tabFragments);
    viewPager.setAdapter(tabAdapter);
    PagerSlidingTabStrip tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
    tabStrip.setViewPager(viewPager);
    tabStrip.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        // Each page change shows the whole header again, undoing any slide left by scrollTab.
        ViewHelper.setTranslationY(header, 0);
        AnalyticsServices.getInstance().switchHomePage(tabFragments.getTag(position));
      }
    });

    // The first-entry event is sent only while the stored flag is unset, and the flag is set
    // before the event is sent.
    if (!NemoManagers.pref.isMainActivityEntered()) {
      NemoManagers.pref.setMainActivityEntered(true);
      AnalyticsServices.getInstance().firstTimeEnteringMainActivity();
    }
    // Paired with unregisterReceiver in onDestroy.
    registerReceiver(tongZhiReceiver, new IntentFilter(TongZhiEvent.ACTION_NAME));
    // Must come after the pager setup, since handleIntent moves viewPager through tabAdapter.
    handleIntent(getIntent());
    // newly earned medals, at most once a day (the new-medal notification opens Home for them)
    addToSession(NemoManagers.achievementDaemon.listNewAchievements()).consume(achievements -> {
      // An empty list shows no dialog. A non-empty one is copied into an ArrayList for the dialog.
      if (!achievements.isEmpty()) {
        NewAchievementDialogFragment.create(new java.util.ArrayList<>(achievements))
            .show(getSupportFragmentManager(), NewAchievementDialogFragment.class.getSimpleName());
      }
    });
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls return this newer intent, which handleIntent then
    // reads.
    setIntent(intent);
    handleIntent(intent);
  }

  @Override
  protected void onDestroy() {
    unregisterReceiver(tongZhiReceiver);
    super.onDestroy();
  }

  @Override
  public boolean onLoggedInCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.activity_home, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.settingsItem:
        startActivity(new Intent(this, SettingActivity.class));
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  private void handleIntent(Intent intent) {
    // HOME_TAB takes priority over SHOW_CHATGROUP_LIST. With neither extra, the current page is
    // left as it is.
    HomeTab tab = (HomeTab) intent.getSerializableExtra(HOME_TAB);
    if (tab == null && intent.getBooleanExtra(SHOW_CHATGROUP_LIST, false)) {
      tab = HomeTab.CHATS;
    }
    if (tab != null) {
      viewPager.setCurrentItem(tabAdapter.getItemPosition(tab));
    }
    String topic = intent.getStringExtra(CHAT_GROUP_TOPIC);
    if (topic != null) {
      // The topic is removed so that a later read of this same intent no longer finds it.
      intent.removeExtra(CHAT_GROUP_TOPIC);
      // A topic always switches to the chats tab, overriding any tab chosen above, and then opens
      // the chat on top.
      viewPager.setCurrentItem(tabAdapter.getItemPosition(HomeTab.CHATS));
      startActivity(new ChattingActivity.CreateIntent(this, topic));
    }
  }

  /**
   * Slides the tab header out of view while the list of the shown tab scrolls down by dy pixels,
   * and back in while it scrolls up. Scrolls of other tabs are ignored.
   */
  public void scrollTab(HomeTab tab, int dy) {
    // Scrolls from a tab that is not on screen are ignored.
    if (viewPager.getCurrentItem() != tabAdapter.getItemPosition(tab)) {
      return;
    }
    float y = ViewHelper.getTranslationY(header);
    // The translation is clamped between minus the header height and 0. Example with height 120
    // and y -30: dy 50 gives -80; dy -50 gives 20, clamped to 0 (fully shown); dy 200 gives -230,
    // clamped to -120 (fully hidden).
    float newTranslationY = Math.max(Math.min(y - dy, 0), -header.getHeight());
    // The set is skipped when clamping leaves the value unchanged, for example when scrolling
    // further down while the header is already fully hidden.
    if (y != newTranslationY) {
      ViewHelper.setTranslationY(header, newTranslationY);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  /**
   * Both PermissionInterface methods go to the same permissionManager that
   * onRequestPermissionsResult feeds.
   */
  @Override
  public IFuture<PermissionManager.PermissionResult> requestPermissions(List<String> requests) {
    return permissionManager.requestPermissions(requests);
  }

  @Override
  public void gotoAppSetting(List<String> permanentDenys) {
    permissionManager.gotoAppSetting(permanentDenys);
  }
}
