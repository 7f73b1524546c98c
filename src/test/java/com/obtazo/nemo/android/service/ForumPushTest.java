/*
 * Checks forum digest pushes end to end. The test creates a board and an article through the forum
 * daemon, then asks ReceiveGcmIntentService to start a reply or mention digest. deliverPush plays
 * the host's part and runs that service on the intent it queued, so every digest call must be
 * followed by deliverPush before a notification can appear. The posted notification is checked for
 * the article title in its text. Its content intent must open ArticleReplyListActivity on the
 * right article.
 */
package com.obtazo.nemo.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.forum.ArticleReplyListActivity;
import com.obtazo.nemo.forum.model.article.ArticleReplier;
import com.obtazo.nemo.model.forum.BoardCategory;
import com.obtazo.nemo.model.forum.ForumArticleDto;
import com.obtazo.nemo.model.forum.ForumBoardDto;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.TestAccounts;
import com.obtazo.util.Tuple;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ForumPushTest {

  @Test
  public void replyDigestPushOpensTheArticle() throws Exception {
    TestAccounts.signUp("Alice");
    AtomicReference<Tuple<ForumBoardDto, ForumArticleDto>> made = new AtomicReference<>();
    // The article is created on the board the first call returns, and consume stores both as a
    // Tuple.
    NemoManagers.forumDaemon.createForumBoard("Cats", "about cats", BoardCategory.GAME, null)
        .flatMap(b -> NemoManagers.forumDaemon.createNormalArticle(b.getId(), b.getTitle(), "Hello", "first",
            Collections.emptyList(), "test"))
        .consume(made::set);
    Background.until(() -> made.get() != null);
    String boardId = made.get().first.getId();
    String articleId = made.get().second.getId();

    Context app = RuntimeEnvironment.application;
    // This only queues a service start; nothing is posted until deliverPush runs it.
    ReceiveGcmIntentService.startForumReplyDigest(app, new ArticleReplier("Bob", boardId, articleId));
    deliverPush();
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // The worker posts asynchronously, so the test polls the shadow NotificationManager.
    Background.until(() -> !shadowOf(nm).getAllNotifications().isEmpty());
    Notification n = shadowOf(nm).getAllNotifications().get(0);
    assertTrue(shadowOf(n).getContentText().toString().contains("Hello"));
    // The saved intent of the content PendingIntent is what a tap would launch.
    Intent open = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(ArticleReplyListActivity.class.getName(), open.getComponent().getClassName());
    // The screen is built from that intent and the looper is idled, to show the screen accepts the
    // extras rather than finishing at once.
    ArticleReplyListActivity article = Robolectric.buildActivity(ArticleReplyListActivity.class, open).setup().get();
    Background.idleMainLooper();
    assertTrue(!article.isFinishing());
  }

  /** Runs the push service on the intent the app started last, as the host does. */
  private static void deliverPush() {
    Intent push;
    // Started services are popped in order until the push service's intent is found. If none is
    // queued, push becomes null and the loop condition throws a NullPointerException.
    do {
      push = shadowOf(RuntimeEnvironment.application).getNextStartedService();
    } while (!ReceiveGcmIntentService.class.getName().equals(push.getComponent().getClassName()));
    // As the host does: onStartCommand hands the intent to the service's own worker thread.
    Robolectric.buildIntentService(ReceiveGcmIntentService.class, push).create().get().onStartCommand(push, 0, 1);
  }

  // A reply digest and a mention digest, both showing, each open their own article.
  @Test
  public void replyAndMentionDigestsOpenTheirOwnArticles() throws Exception {
    TestAccounts.signUp("Alice");
    AtomicReference<Tuple<ForumBoardDto, ForumArticleDto>> replied = new AtomicReference<>();
    AtomicReference<Tuple<ForumBoardDto, ForumArticleDto>> mentioned = new AtomicReference<>();
    NemoManagers.forumDaemon.createForumBoard("Dogs", "about dogs", BoardCategory.GAME, null)
        .flatMap(b -> NemoManagers.forumDaemon.createNormalArticle(b.getId(), b.getTitle(), "Replied", "one",
            Collections.emptyList(), "test"))
        .consume(replied::set);
    Background.until(() -> replied.get() != null);
    String boardId = replied.get().first.getId();
    // The second article goes on the same board, so the two digests differ only in their article.
    NemoManagers.forumDaemon.createNormalArticle(boardId, "Dogs", "Mentioned", "two", Collections.emptyList(), "test")
        .consume(mentioned::set);
    Background.until(() -> mentioned.get() != null);

    Context app = RuntimeEnvironment.application;
    ReceiveGcmIntentService.startForumReplyDigest(app, new ArticleReplier("Bob", boardId, replied.get().second.getId()));
    deliverPush();
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // Waits for exactly one notification before sending the second digest, so each count ties to
    // one push.
    Background.until(() -> shadowOf(nm).getAllNotifications().size() == 1);
    ReceiveGcmIntentService.startForumMentionDigest(app, new ArticleReplier("Carol", boardId, mentioned.get().second.getId()));
    deliverPush();
    // A count of two means the mention digest did not replace the reply digest.
    Background.until(() -> shadowOf(nm).getAllNotifications().size() == 2);
    for (Notification n : shadowOf(nm).getAllNotifications()) {
      // Each notification is matched to its article by the title in its text, and its intent must
      // carry that article's id.
      String articleId = shadowOf(n).getContentText().toString().contains("Replied") ? replied.get().second.getId()
          : mentioned.get().second.getId();
      Intent open = shadowOf(n.contentIntent).getSavedIntent();
      assertEquals(articleId, ArticleReplyListActivity.CreateIntent.getArticleId(open.getExtras()));
    }
  }
}
