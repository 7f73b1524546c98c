/*
 * Unit tests of EndPointFrameQueue's gating by login state. While logged out, SendText frames are
 * held but can still be found by message id, and other frames such as heartbeats pass. Switching
 * to logged out and back to logged in discards queued Login frames but keeps the texts in order.
 */
package com.obtazo.nemo.android.service;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obtazo.nemo.NemoVersion;
import com.obtazo.nemo.endpoint.frame.Destination;
import com.obtazo.nemo.endpoint.frame.Heartbeat;
import com.obtazo.nemo.endpoint.frame.Login;
import com.obtazo.nemo.endpoint.frame.SendText;

import org.junit.Test;

public class EndPointFrameQueueTest {

  /**
   * JUnit makes a new test instance per method, so each test starts with an empty, logged-out
   * queue.
   */
  private final EndPointFrameQueue queue = new EndPointFrameQueue();

  @Test
  public void textsWaitForLoginAndThenLeaveInOrder() throws Exception {
    SendText first = new SendText("m1", new Destination("t"), "a", false);
    SendText second = new SendText("m2", new Destination("t"), "b", false);
    Heartbeat heartbeat = new Heartbeat("n-1");
    queue.add(first);
    queue.add(second);
    queue.add(heartbeat);

    // The heartbeat, added last, comes out first because the texts are held until login.
    assertSame(heartbeat, queue.take());
    assertTrue(queue.containsSendText("m1"));
    queue.switchLoginState(true);
    assertSame(first, queue.take());
    assertSame(second, queue.take());
  }

  @Test
  public void logoutDropsQueuedLoginsButKeepsTexts() throws Exception {
    SendText text = new SendText("m1", new Destination("t"), "a", false);
    queue.switchLoginState(true);
    queue.add(new Login("uid", "device", NemoVersion.fromString("1.0.1"), 0L));
    queue.add(text);
    // After logging out and in again, the text must be the next frame, and the queued Login must
    // be gone.
    queue.switchLoginState(false);
    queue.switchLoginState(true);
    assertSame(text, queue.take());
  }
}
