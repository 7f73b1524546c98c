/*
 * Robolectric test of the notice list. After sign-up it builds NoticeListActivity and polls until
 * the RecyclerView has laid out a first row. It clicks that row, builds the ViewHtmlNoticeActivity
 * that was started, and checks that the notice's HTML was loaded into its WebView.
 */
package com.obtazo.nemo.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;

import com.obtazo.nemo.R;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.TestAccounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NoticeListTest {

  @Test
  public void noticeListImportsServerNoticesAndOpensOne() throws Exception {
    TestAccounts.signUp("Alice");
    NoticeListActivity activity = Robolectric.buildActivity(NoticeListActivity.class,
        new Intent(RuntimeEnvironment.application, NoticeListActivity.class)).setup().get();
    RecyclerView list = (RecyclerView) activity.findViewById(R.id.listView);
    // Rows appear only once the notices have been imported asynchronously, so the child count is
    // polled.
    Background.until(() -> list.getChildCount() > 0);
    list.getChildAt(0).performClick();
    Intent next = shadowOf(activity).getNextStartedActivity();
    assertEquals(ViewHtmlNoticeActivity.class.getName(), next.getComponent().getClassName());
    ViewHtmlNoticeActivity html = Robolectric.buildActivity(ViewHtmlNoticeActivity.class, next).setup().get();
    WebView web = (WebView) html.findViewById(R.id.htmlNoticeWebView);
    // The shadow records the data last passed to loadDataWithBaseURL, and the check looks for a
    // substring of the served notice.
    assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("stand-in server"));
  }
}
