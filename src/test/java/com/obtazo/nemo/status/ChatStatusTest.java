/*
 * Drives a chat screen against a second simulated device over a shared topic. Opening the chat and
 * typing send status texts to the friend. The friend's typing status shows on screen, fades after
 * its display time, and shows again if typing arrives during the fade.
 */
package com.obtazo.nemo.status;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.ChattingActivity;
import com.obtazo.nemo.status.model.ChatStatusMapper;
import com.obtazo.nemo.status.model.TypingStatus;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.FriendChat;
import com.obtazo.nemo.testing.OtherDevice;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class ChatStatusTest {

  // Opening the chat tells the friend I'm here; typing shows on both sides
  @Test
  public void hereAndTyping() throws Exception {
    OtherDevice bob = new OtherDevice("Bob");
    String topic = FriendChat.with(bob);
    ChattingActivity chat = FriendChat.open(topic);
    // Opening the screen must already have sent the enter status, before any text is typed.
    bob.receiveLiteText(topic, "EnterGroupStatus");
    ((EditText) chat.findViewById(R.id.messageInputEditText)).setText("h");
    bob.receiveLiteText(topic, "TypingStatus");
    bob.sendLiteText(topic, ChatStatusMapper.getInstance().encode(new TypingStatus()));
    // The friend's typing status makes the status icon container visible, and the test waits until
    // it is shown.
    Background.until(() -> chat.findViewById(R.id.chatStatusIconContainer).isShown());
    bob.close();
  }

  // Typing shows for its time, then fades out; typing again during the fade shows it again
  @Test
  public void typingDuringTheFadeOutStaysShown() throws Exception {
    try (OtherDevice bob = new OtherDevice("Bob")) {
      String topic = FriendChat.with(bob);
      ChattingActivity chat = FriendChat.open(topic);
      View status = chat.findViewById(R.id.chatStatusView);
      View avatar = chat.findViewById(R.id.chatStatusSenderImageView);
      bob.sendLiteText(topic, ChatStatusMapper.getInstance().encode(new TypingStatus()));
      Background.until(status::isShown);
      // animation frames wait until the choreographer runs again
      ShadowChoreographer.setPaused(true);
      // With frames paused, idling for exactly the display time starts the fade-out but holds it,
      // so the second typing status arrives mid-fade.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TypingStatus.DISPLAY_DURATION_IN_MS));
      // fading out
      assertNotNull(status.getAnimation());
      bob.sendLiteText(topic, ChatStatusMapper.getInstance().encode(new TypingStatus()));
      // The avatar getting an animation shows the screen reacted to the new status before frames
      // run again.
      Background.until(() -> avatar.getAnimation() != null);
      ShadowChoreographer.setPaused(false);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      // The second status must win over the first fade, leaving the status visible once every
      // frame has run.
      assertTrue(status.isShown());
    }
  }
}
