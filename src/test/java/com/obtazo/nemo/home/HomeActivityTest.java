/*
 * Robolectric tests of the home screen. The first test follows the cover screen into home: the
 * pager must have four tabs with the friends tab second, and every tab is selected and idled once.
 * The second test opens home with a chat-topic extra, as a shortcut would. Home must stay on tab 0
 * and start the chat screen with the same topic.
 */
package com.obtazo.nemo.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.obtazo.nemo.CoverActivity;
import com.obtazo.nemo.HomeActivity;
import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.ChattingActivity;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.TestAccounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

  @Test
  public void coverOpensHomeWithItsTabs() throws Exception {
    TestAccounts.signUp("Alice");
    CoverActivity cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
    Intent next = shadowOf(cover).getNextStartedActivity();
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
    Background.idleMainLooper();
    ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
    assertEquals(4, pager.getAdapter().getCount());
    assertEquals(home.getString(R.string.friends_tab), pager.getAdapter().getPageTitle(1));
    // There is no assertion in the loop. It fails only if building or showing a tab throws while
    // the looper is idled.
    for (int i = 0; i < 4; i++) {
      pager.setCurrentItem(i);
      Background.idleMainLooper();
    }
  }

  @Test
  public void chatShortcutOpensItsChatOverTheChatsTab() throws Exception {
    TestAccounts.signUp("Alice");
    // The extra key is written as a literal here, and the same key is checked on the started chat
    // intent below.
    Intent shortcut = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("CHAT_GROUP_TOPIC", "t1");
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shortcut).setup().get();
    assertEquals(0, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
    Intent chat = shadowOf(home).getNextStartedActivity();
    assertEquals(ChattingActivity.class.getName(), chat.getComponent().getClassName());
    assertEquals("t1", chat.getStringExtra("CHAT_GROUP_TOPIC"));
  }
}
