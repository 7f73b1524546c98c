/*
 * Checks that a text a friend sends before the app's chatting service starts is delivered once
 * that service runs. A second device is opened in try-with-resources, so it is closed even when an
 * assertion fails. The local account is signed up first because its uid is needed for the friend
 * request and for the one-to-one topic.
 */
package com.obtazo.nemo.chat;

import static org.junit.Assert.assertEquals;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.android.service.ChattingAndroidService;
import com.obtazo.nemo.message.model.TextMessage;
import com.obtazo.nemo.testing.AppServices;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.OtherDevice;
import com.obtazo.nemo.testing.TestAccounts;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineSyncTest {

  // A friend's message sent while the app was offline arrives by the offline sync on connecting
  @Test
  public void messageSentWhileOfflineArrivesOnConnect() throws Exception {
    try (OtherDevice bob = new OtherDevice("Bob")) {
      TestAccounts.signUp("Alice");
      bob.rpc("friendService.addFriends", bob.uid, Arrays.asList(NemoManagers.pref.getUid()));
      // The text is sent before AppServices.run starts the chatting service, which makes it an
      // offline message. Its id is the key looked up afterwards.
      String messageId = bob.sendText(bob.oneToOneTopic(NemoManagers.pref.getUid()), "while you were away")
          .getMessageId();
      AppServices.run(ChattingAndroidService.class);
      Background.until(() -> NemoManagers.chattingManager.findMessage(messageId) != null);
      assertEquals("while you were away", ((TextMessage) NemoManagers.chattingManager.findMessage(messageId)).getContent());
      assertEquals(bob.uid, NemoManagers.chattingManager.findMessage(messageId).getSenderId());
    }
  }
}
