package com.obtazo.nemo.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;

import com.obtazo.nemo.CoverActivity;
import com.obtazo.nemo.HomeActivity;
import com.obtazo.nemo.R;
import com.obtazo.nemo.setting.SettingActivity;

import org.robolectric.Robolectric;

/**
 * Opens the settings hub as a user does with an account: the launcher's CoverActivity opens Home,
 * and the Settings item of Home's toolbar menu starts SettingActivity.
 */
public final class HomeMenu {

  private HomeMenu() {
  }

  public static SettingActivity openSettings() {
    CoverActivity cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(cover).getNextStartedActivity()).setup().get();
    Background.idleMainLooper();
    Toolbar toolbar = (Toolbar) home.findViewById(R.id.toolbar);
    assertTrue(toolbar.getMenu().performIdentifierAction(R.id.settingsItem, 0));
    Intent settings = shadowOf(home).getNextStartedActivity();
    assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
    return Robolectric.buildActivity(SettingActivity.class, settings).setup().get();
  }
}
