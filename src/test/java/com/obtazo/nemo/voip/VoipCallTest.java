/*
 * Tests voice calls between the app, signed in as Alice, and Bob, whose side is played by a
 * VoipClient wrapped in Phone and connected to the relay port that StandInServer reports.
 * friends() prepares every test: it creates Bob, signs up Alice, starts the app's services and
 * makes the two friends. Each test then drives either the dialing screens (DialActivity,
 * ChooseReceiverActivity) or the answering path (server push,
 * ReceiveGcmIntentService.startAnswerCall, AnswerCallActivity). It keeps in step with Bob's side
 * by waiting for the VoipEvent types that Phone records. A finished call is detected by polling
 * the one-to-one chat for a CallLogMessage.
 */
package com.obtazo.nemo.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.android.service.ChattingAndroidService;
import com.obtazo.nemo.android.service.FileTransferAndroidService;
import com.obtazo.nemo.android.service.ReceiveGcmIntentService;
import com.obtazo.nemo.chat.ChattingActivity;
import com.obtazo.nemo.chat.widget.MediaWidget;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.message.model.CallLogMessage;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.testing.AppServices;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.FriendChat;
import com.obtazo.nemo.testing.OtherDevice;
import com.obtazo.nemo.testing.ShadowPcmAudioTrack;
import com.obtazo.nemo.testing.StandInServer;
import com.obtazo.nemo.testing.TestAccounts;
import com.obtazo.nemo.util.ServerRegions;
import com.obtazo.nemo.voip.client.VoipClient;
import com.obtazo.nemo.voip.event.VoipEvent;
import com.obtazo.nemo.voip.session.AnswerCall;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Calls between the app (Alice) and Bob's phone, through the stand-in's relay; Opus by libnemoopus. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPcmAudioTrack.class)
public class VoipCallTest {

  private Application app;
  private OtherDevice bob;
  /**
   * Alice's uid string, used as the receiver in Bob's dials and pushes and as the expected dialer
   * in rings to Bob.
   */
  private String alice;

  /** Bob's phone: the app's own relay client, signing with Bob's device id. */
  private static final class Phone {
    /**
     * Event types in arrival order, appended by the client's listener while await reads them,
     * hence a list that allows concurrent reads and appends. Nothing is ever removed.
     */
    final List<VoipEvent.Type> events = new CopyOnWriteArrayList<>();
    final VoipClient client;

    Phone(OtherDevice device, String ipAddressWithPort) throws Exception {
      // Only the type of each event is kept, and the client is built with Bob's device.
      client = new VoipClient(VoipClient.DUMMY_PACKET_LINSTENER, e -> events.add(e.getType()), device.device);
      ServerRegions.Server relay = ServerRegions.Server.parse(ipAddressWithPort);
      client.connectAsync(relay.getHost(), relay.getPort());
      await(VoipEvent.Type.CONNECTED);
    }

    /**
     * Because events only grows, waiting for a type this Phone has already seen returns at once.
     */
    void await(VoipEvent.Type type) throws Exception {
      Background.until(() -> events.contains(type));
    }
  }

  @Before
  public void friends() throws Exception {
    app = RuntimeEnvironment.getApplication();
    bob = new OtherDevice("Bob");
    // Alice is signed up before the services start and before befriend, so both steps run with an
    // account in place.
    alice = TestAccounts.signUp("Alice").getAccount().getUid();
    AppServices.run(ChattingAndroidService.class, FileTransferAndroidService.class, ReceiveGcmIntentService.class);
    AppServices.bindable(FileTransferAndroidService.class);
    FriendChat.befriend(bob);
  }

  /** Bob dials Alice through the relay and asks the server to push it; returns the push Alice gets. */
  private AnswerCall bobDials(Phone phone) throws Exception {
    // A fresh random dial id keeps each dial distinct on the server.
    String dialId = UUID.randomUUID().toString();
    phone.client.writeDial(dialId, bob.uid, alice);
    // The push is requested only after the relay confirms the dial with DIALED. The push carries
    // relay() as the address Alice should use.
    phone.await(VoipEvent.Type.DIALED);
    bob.rest("pushService/pushVoipDialing", "dialId", dialId, "receiverUid", alice, "ip", relay());
    return pushFor(alice);
  }

  private static String relay() {
    return "127.0.0.1:" + StandInServer.start().getRelayPort();
  }

  /**
   * Polls until the server holds a VoIP push for uid, then reads it again and maps its fields into
   * an AnswerCall. serverTime goes through Number so that either an Integer or a Long converts to
   * long.
   */
  private static AnswerCall pushFor(String uid) throws Exception {
    Background.until(() -> StandInServer.start().voipPush(uid) != null);
    Map<String, Object> p = StandInServer.start().voipPush(uid);
    return new AnswerCall((String) p.get("dialId"), (String) p.get("dialerUid"), (String) p.get("receiverUid"),
        (String) p.get("ipAddressWithPort"), ((Number) p.get("serverTime")).longValue());
  }

  /**
   * Looks up the topic of the Bob–Alice one-to-one chat and passes 20 and 0 to listMessages. The
   * tests poll the result for a CallLogMessage.
   */
  private List<DomainMessage> oneToOneMessages() {
    String topic = NemoManagers.chatGroupManager.findOneToOneByAccountId(bob.uid).getTopic();
    return NemoManagers.chattingManager.listMessages(topic, 20, 0);
  }

  /**
   * Alice dials from the chat's VOIP action. Bob gets the ring by push, connects to the relay
   * named in it, receives and accepts. Alice then hangs up, Bob sees HUNG_UP and a call log lands
   * in the chat.
   */
  @Test
  public void callFromChatRingsBobThroughTheRelay() throws Exception {
    String topic = NemoManagers.chatGroupManager.findOneToOneByAccountId(bob.uid).getTopic();
    ChattingActivity chat = Robolectric.buildActivity(ChattingActivity.class, new ChattingActivity.CreateIntent(app, topic)).setup().get();
    // The main looper is run so that the media widget is in the view tree before it is looked up
    // by tag.
    Background.idleMainLooper();
    chat.getWindow().getDecorView().findViewWithTag(MediaWidget.Action.VOIP).performClick();
    Intent next = shadowOf(chat).getNextStartedActivity();
    DialActivity dial = Robolectric.buildActivity(DialActivity.class, next).setup().get();

    // Alice's dial pushes to Bob. Checking the dialer uid confirms that this push comes from her
    // call.
    AnswerCall ring = pushFor(bob.uid);
    assertEquals(alice, ring.getDialerUid());
    Phone phone = new Phone(bob, ring.getIpAddressWithPort());
    // Bob must report RECEIVED before accepting, so the test waits for it in between.
    phone.client.writeReceive(ring.getDialId(), bob.uid);
    phone.await(VoipEvent.Type.RECEIVED);
    phone.client.writeAccept(ring.getDialId());
    // The hang-up button is visible only once the call is set up, so its visibility marks the
    // accepted call.
    Background.until(() -> dial.findViewById(R.id.hangupBtn).getVisibility() == View.VISIBLE);

    dial.findViewById(R.id.hangupBtn).performClick();
    phone.await(VoipEvent.Type.HUNG_UP);
    Background.until(() -> oneToOneMessages().stream().anyMatch(m -> m instanceof CallLogMessage));
  }

  // Once Alice has hung up, the call screen can be closed.
  @Test
  public void closeIsEnabledAfterHangingUp() throws Exception {
    // Opens DialActivity directly for the friend Bob, without a chat, and runs the same ring,
    // receive and accept sequence as the chat test.
    DialActivity dial = Robolectric.buildActivity(DialActivity.class, new DialActivity.CreateIntent(app,
        NemoManagers.friendManager.findFriendByFriendId(bob.uid), "media_bar")).setup().get();
    AnswerCall ring = pushFor(bob.uid);
    Phone phone = new Phone(bob, ring.getIpAddressWithPort());
    phone.client.writeReceive(ring.getDialId(), bob.uid);
    phone.await(VoipEvent.Type.RECEIVED);
    phone.client.writeAccept(ring.getDialId());
    View close = dial.findViewById(R.id.closeBtn);
    // While the call is live, the close button is GONE. It becomes VISIBLE and enabled only after
    // the hang-up click.
    Background.until(() -> close.getVisibility() == View.GONE);

    dial.findViewById(R.id.hangupBtn).performClick();
    Background.until(() -> close.getVisibility() == View.VISIBLE);
    assertTrue(close.isEnabled());
  }

  // From a group chat the callee is chosen among the members who are friends.
  @Test
  public void groupCallOffersOnlyFriends() throws Exception {
    // Eve is never befriended, so of the two group members only Bob may appear as a callee. That
    // is why the expected count is 1.
    OtherDevice stranger = new OtherDevice("Eve");
    ChatGroup group = Background.call(() -> NemoManagers.chatGroupManager.createChatGroup("Trip", Arrays.asList(bob.uid, stranger.uid)));
    ChattingActivity chat = Robolectric.buildActivity(ChattingActivity.class, new ChattingActivity.CreateIntent(app, group.getTopic())).setup().get();
    Background.idleMainLooper();
    chat.getWindow().getDecorView().findViewWithTag(MediaWidget.Action.VOIP).performClick();
    ChooseReceiverActivity choose = Robolectric.buildActivity(ChooseReceiverActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
    ListView members = (ListView) choose.findViewById(R.id.memberListView);
    assertEquals(1, members.getAdapter().getCount());
    // The row view comes from the adapter itself, so the click goes through the list's item-click
    // path for position 0.
    members.performItemClick(members.getAdapter().getView(0, null, members), 0, 0);
    assertEquals(bob.uid, DialActivity.CreateIntent.getReceiver(shadowOf(choose).getNextStartedActivity()).getId());
  }

  /**
   * Here Bob dials Alice. The server push is handed to ReceiveGcmIntentService.startAnswerCall,
   * which starts AnswerCallActivity. Alice answers, and Bob hangs up.
   */
  @Test
  public void pushedCallIsAnsweredAndTalked() throws Exception {
    Phone phone = new Phone(bob, relay());
    AnswerCall call = bobDials(phone);
    ReceiveGcmIntentService.startAnswerCall(app, call);
    // peek waits without consuming, so the following get still returns the started intent.
    Background.until(() -> shadowOf(app).peekNextStartedActivity() != null);
    Intent next = shadowOf(app).getNextStartedActivity();
    AnswerCallActivity answer = Robolectric.buildActivity(AnswerCallActivity.class, next).setup().get();

    answer.findViewById(R.id.answerBtn).performClick();
    phone.await(VoipEvent.Type.ACCEPTED);
    // Bob ends the call, and the test waits for the answer screen to finish and for the call log
    // to appear.
    phone.client.writeHangup(call.getDialId());
    Background.until(() -> answer.isFinishing() && oneToOneMessages().stream().anyMatch(m -> m instanceof CallLogMessage));
  }

  // A call while Alice is already dialing is answered busy, with no screen.
  @Test
  public void callDuringACallIsAnsweredBusy() throws Exception {
    // Building DialActivity leaves Alice dialing Bob. Waiting for that push to Bob confirms that
    // her outgoing dial reached the server before Bob calls.
    Robolectric.buildActivity(DialActivity.class, new DialActivity.CreateIntent(app,
        NemoManagers.friendManager.findFriendByFriendId(bob.uid), "media_bar")).setup();
    pushFor(bob.uid);
    Phone phone = new Phone(bob, relay());
    ReceiveGcmIntentService.startAnswerCall(app, bobDials(phone));
    phone.await(VoipEvent.Type.PEER_BUSY);
    // No activity is started for Bob's call: the busy answer reaches Bob as PEER_BUSY, and the app
    // shows no screen.
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  // Calls from strangers and calls older than two minutes are ignored.
  @Test
  public void strangerAndStaleCallsAreIgnored() throws Exception {
    // now is read once, so the three ages are exact. d1 comes from the non-friend Eve and is
    // refused. d2 is 180000 ms (3 minutes) old and is refused. d3 is 60000 ms (1 minute) old and
    // is accepted.
    OtherDevice stranger = new OtherDevice("Eve");
    long now = System.currentTimeMillis();
    assertFalse(Background.call(() -> NemoManagers.voipDaemon.tryAnswerCall(new AnswerCall("d1", stranger.uid, alice, relay(), now))));
    assertFalse(Background.call(() -> NemoManagers.voipDaemon.tryAnswerCall(new AnswerCall("d2", bob.uid, alice, relay(), now - 180000))));
    assertTrue(Background.call(() -> NemoManagers.voipDaemon.tryAnswerCall(new AnswerCall("d3", bob.uid, alice, relay(), now - 60000))));
  }
}
