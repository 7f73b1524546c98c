/*
 * Robolectric test of the achievement flow. A newly signed-up account opens Home with the
 * notifyNewAchievement extra and confirms the dialog it shows. The medal list screen is then built
 * from the accepted medal. The helper welcome lists the account's achievements through the
 * achievement daemon and picks the medal whose code is "welcome"; the test calls it again after
 * each change so every read reflects the latest state. Every wait goes through Background.until,
 * so a step runs only after the asynchronous work it depends on has landed.
 */
package com.obtazo.nemo.achievement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.obtazo.nemo.HomeActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.model.achievement.AchievementDto;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.TestAccounts;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AchievementsTest {

  /**
   * Returns the welcome medal for uid, or fails with an AssertionError if the list holds none.
   * Each call issues a fresh list request, so repeated calls see updated state.
   */
  private static AchievementDto welcome(String uid) throws Exception {
    AtomicReference<List<AchievementDto>> list = new AtomicReference<>();
    NemoManagers.achievementDaemon.listAchievements(uid).consume(list::set);
    // consume fills the reference asynchronously; polling until it is non-null keeps the loop from
    // reading a null list.
    Background.until(() -> list.get() != null);
    for (AchievementDto a : list.get()) {
      if ("welcome".equals(a.getMedal().getCode())) {
        return a;
      }
    }
    throw new AssertionError("no welcome medal");
  }

  // Signing up earns a medal; Home offers it, the user accepts it and sees it among the medals
  @Test
  public void homeOffersTheNewMedalAndTheMedalListShowsIt() throws Exception {
    String uid = TestAccounts.signUp("Alice").getAccount().getUid();
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
        new HomeActivity.CreateIntent(RuntimeEnvironment.application, "notifyNewAchievement")).setup().get();
    AtomicReference<Fragment> dialog = new AtomicReference<>();
    // The dialog fragment is looked up by the tag equal to its simple class name. Both the
    // fragment and its view must exist before its button can be clicked.
    Background.until(() -> {
      dialog.set(home.getSupportFragmentManager().findFragmentByTag(NewAchievementDialogFragment.class.getSimpleName()));
      return dialog.get() != null && dialog.get().getView() != null;
    });
    dialog.get().getView().findViewById(R.id.confirmBtn).performClick();
    // Acceptance is recorded asynchronously, so the test polls a fresh welcome lookup until
    // isAccepted turns true.
    Background.until(() -> welcome(uid).isAccepted());

    // Fetched again after acceptance so that the intent carries the accepted medal.
    AchievementDto medal = welcome(uid);
    AchievementsActivity medals = Robolectric.buildActivity(AchievementsActivity.class,
        new AchievementsActivity.CreateIntent(RuntimeEnvironment.application, java.util.Collections.singletonList(medal))).setup().get();
    RecyclerView list = (RecyclerView) medals.findViewById(R.id.achievementsListRecycleView);
    // The RecyclerView lays out its rows after setup, so the test waits for the single row before
    // reading its text.
    Background.until(() -> list.getChildCount() == 1);
    assertEquals("Welcome", ((TextView) list.getChildAt(0).findViewById(R.id.medalNameTextView)).getText().toString());
    assertTrue(medal.isOwned());
  }
}
