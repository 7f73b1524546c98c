/*
 * Covers pushes that arrive through the RECEIVE broadcast. Bob, on another device, calls server
 * REST methods that make the server hold a push for Alice. deliverPush then copies that push's
 * fields into a broadcast. Setup signs Alice up and starts the chat and push services before each
 * test. The tests wait for the resulting notification, or for the started answer-call activity,
 * and check its title, text or dial id.
 */
package com.obtazo.nemo.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.model.forum.BoardCategory;
import com.obtazo.nemo.model.forum.ForumArticleDto;
import com.obtazo.nemo.model.forum.ForumBoardDto;
import com.obtazo.nemo.testing.AppServices;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.FriendChat;
import com.obtazo.nemo.testing.OtherDevice;
import com.obtazo.nemo.testing.StandInServer;
import com.obtazo.nemo.testing.TestAccounts;
import com.obtazo.nemo.voip.AnswerCallActivity;
import com.obtazo.util.Tuple;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pushes the stand-in server holds for Alice, delivered as the host does, through GcmBroadcastReceiver. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

  private Application app;
  private OtherDevice bob;
  private String alice;

  @Before
  public void accounts() throws Exception {
    app = RuntimeEnvironment.getApplication();
    bob = new OtherDevice("Bob");
    // Bob exists before Alice signs up; Alice's uid is the key the server's pushes are looked up
    // by.
    alice = TestAccounts.signUp("Alice").getAccount().getUid();
    AppServices.run(ChattingAndroidService.class, ReceiveGcmIntentService.class);
  }

  /** The host's delivery: the RECEIVE broadcast, the push's fields as string extras. */
  private void deliverPush() throws Exception {
    // Polls until the server holds a push for Alice, since Bob's REST call may not have produced
    // it yet.
    Background.until(() -> StandInServer.start().push(alice) != null);
    Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
    // Each field becomes a string extra through String.valueOf, so numbers and booleans also
    // arrive as text.
    StandInServer.start().push(alice).forEach((k, v) -> push.putExtra(k, String.valueOf(v)));
    app.sendBroadcast(push);
  }

  private Notification awaitNotification() throws Exception {
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // Volley's image loader hands its answers on 100 ms later
    Background.until(() -> {
      // Each poll advances the main looper by 100 ms, so delayed callbacks get to post their
      // notification.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      return !shadowOf(nm).getAllNotifications().isEmpty();
    });
    // Only the first posted notification is returned.
    return shadowOf(nm).getAllNotifications().get(0);
  }

  @Test
  public void followerPushNotifies() throws Exception {
    // Bob following Alice is what makes the server hold the follower push.
    bob.rest("followService/follow", "followingUid", alice);
    deliverPush();
    assertEquals(app.getString(R.string.tong_zhi_followed, "Bob"),
        shadowOf(awaitNotification()).getContentTitle().toString());
  }

  // A reply digest push names the article's board and article for the worker's lookups.
  @Test
  public void replyDigestPushNotifies() throws Exception {
    AtomicReference<Tuple<ForumBoardDto, ForumArticleDto>> made = new AtomicReference<>();
    NemoManagers.forumDaemon.createForumBoard("Cats", "about cats", BoardCategory.GAME, null)
        .flatMap(b -> NemoManagers.forumDaemon.createNormalArticle(b.getId(), b.getTitle(), "Hello", "first",
            Collections.emptyList(), "test"))
        .consume(made::set);
    Background.until(() -> made.get() != null);
    // Bob replies to the article Alice created, which produces the reply digest push for her.
    bob.rest("forumService/createArticleReply", "boardId", made.get().first.getId(), "articleId",
        made.get().second.getId(), "data", "{}", "localId", "r1");
    deliverPush();
    assertTrue(shadowOf(awaitNotification()).getContentText().toString().contains("Hello"));
  }

  @Test
  public void callPushOpensTheAnswerScreen() throws Exception {
    // Alice and Bob are made friends first; the dial push then carries the relay's local address
    // and port in its ip field.
    FriendChat.befriend(bob);
    bob.rest("pushService/pushVoipDialing", "dialId", "d1", "receiverUid", alice, "ip",
        "127.0.0.1:" + StandInServer.start().getRelayPort());
    deliverPush();
    AtomicReference<Intent> started = new AtomicReference<>();
    // Started activities are drained until the answer screen appears; any others are discarded
    // along the way.
    Background.until(() -> {
      Intent next = shadowOf(app).getNextStartedActivity();
      if (next != null && next.getComponent().getClassName().equals(AnswerCallActivity.class.getName())) {
        started.set(next);
      }
      return started.get() != null;
    });
    assertEquals("d1", AnswerCallActivity.CreateIntent.getAnswerCall(started.get()).getDialId());
  }
}
