/*
 * Checks the sticker management screen reached from Home's menu through Settings. Its list holds
 * loaded and bundled packages, moving a row reorders categories, and tapping a row hides one. Each
 * list action is checked against the sticker manager's selected categories, the order the keyboard
 * uses, rather than against the views alone.
 */
package com.obtazo.nemo.sticker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.preference.Preference;
import android.support.v4.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.model.sticker.StickerCategoryDto;
import com.obtazo.nemo.setting.SettingActivity;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.HomeMenu;
import com.obtazo.nemo.testing.TestAccounts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManageStickerTest {

  /**
   * Codes of the selected categories in display order; a hidden category drops out of this list.
   */
  private static List<String> keyboardCategories() {
    List<String> codes = new ArrayList<>();
    for (StickerCategoryDto c : NemoManagers.stickerManager.listSelectedCategoriesByOrder()) {
      codes.add(c.getCode());
    }
    return codes;
  }

  /** Home's menu -> Settings -> Manage stickers. */
  private static ManageStickerActivity openManageStickers() {
    SettingActivity settings = HomeMenu.openSettings();
    Preference entry = ((PreferenceFragment) settings.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer))
        .getPreferenceScreen().findPreference("sticker_manage");
    // The entry is clicked through its listener, and Robolectric only records the activity it
    // starts, so that intent is built and set up by hand.
    entry.getOnPreferenceClickListener().onPreferenceClick(entry);
    return Robolectric.buildActivity(ManageStickerActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
  }

  @Test
  public void reorderAndHideCategories() throws Exception {
    // The limited-time offer on cats, plus loading cats and smiles in the background, gives the
    // list two packages besides the bundled ones.
    String uid = TestAccounts.signUp("Alice").getAccount().getUid();
    Background.call(() -> {
      NemoManagers.purchaseManager.limitedTimeOfferSticker(uid, "sticker.cats");
      NemoManagers.stickerManager.findOrLoadStickerPackage(RuntimeEnvironment.application, uid, "cats");
      return NemoManagers.stickerManager.findOrLoadStickerPackage(RuntimeEnvironment.application, uid, "smiles");
    });
    ManageStickerActivity manage = openManageStickers();
    ListView list = (ListView) manage.findViewById(R.id.stickerList);
    // the two loaded ones and the three bundled with the app
    assertEquals(5, list.getAdapter().getCount());
    List<String> before = keyboardCategories();
    // what the list's drop listener does when row 1 is dropped on row 0
    manage.adapter.move(manage.adapter.getItem(1), 0);
    List<String> after = keyboardCategories();
    // The category at index 1 before the move is now first.
    assertEquals(before.get(1), after.get(0));
    // Tapping row 0 hides the now-first category, so the keyboard keeps the other four in order:
    // after.subList(1, 5).
    list.getAdapter().getView(0, null, list).findViewById(R.id.stickerCategoryLayout).performClick();
    assertEquals(after.subList(1, 5), keyboardCategories());
    // the last shown category can't be hidden
    for (int row = 1; row < 5; row++) {
      list.getAdapter().getView(row, null, list).findViewById(R.id.stickerCategoryLayout).performClick();
    }
    // Rows 1 to 3 are hidden in turn; the tap on row 4, by then the last shown category, changes
    // nothing, so only after.get(4) remains.
    assertEquals(after.subList(4, 5), keyboardCategories());
  }

  // Right after signing up through the screens: the packages bundled with the app
  @Test
  public void listsBundledPackagesRightAfterSignUp() throws Exception {
    // With no extra packages loaded, the list holds only the three bundled packages, in this
    // order.
    TestAccounts.signUpThroughScreens("Alice");
    ManageStickerActivity manage = openManageStickers();
    ListView list = (ListView) manage.findViewById(R.id.stickerList);
    List<String> titles = new ArrayList<>();
    for (int row = 0; row < list.getAdapter().getCount(); row++) {
      titles.add(((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.stickerItemTitle)).getText()
          .toString());
    }
    assertEquals(Arrays.asList("Rage face", "Rabbit", "Cupcake"), titles);
  }
}
