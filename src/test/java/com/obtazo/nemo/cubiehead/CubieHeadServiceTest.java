/*
 * Starts the chat-head service once a friend's message is stored, then works its overlay window as
 * a user would. The test waits for the reply box, types an answer and presses send. It then checks
 * that the second device receives that text on the same topic.
 */
package com.obtazo.nemo.cubiehead;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.message.model.TextMessage;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.FriendChat;
import com.obtazo.nemo.testing.OtherDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class CubieHeadServiceTest {

  // The chat head opens the latest chat in its overlay and sends a quick reply
  @Test
  public void quickReplyFromChatHead() throws Exception {
    OtherDevice bob = new OtherDevice("Bob");
    String topic = FriendChat.with(bob);
    bob.sendText(topic, "there?");
    Background.until(() -> NemoManagers.chattingManager.listMessages(topic, 30, 0).size() > 0);
    // The service is created and started with flags 0 and start id 1. It is expected to add its
    // overlay through the window manager.
    Robolectric.buildService(CubieHeadService.class).create().startCommand(0, 1).get();
    WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
    // The first view the shadow window manager recorded is taken as the overlay, so the service
    // must add no other window before it.
    View overlay = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().get(0);
    Background.until(() -> overlay.findViewById(R.id.messageInputEditText).isShown());
    ((EditText) overlay.findViewById(R.id.messageInputEditText)).setText("yes");
    overlay.findViewById(R.id.sendMessageBtn).performClick();
    assertEquals("yes", bob.receive(topic, TextMessage.class).getContent());
    bob.close();
  }
}
