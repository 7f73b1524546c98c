package com.obtazo.nemo.status;

import android.view.View;
import android.widget.EditText;

import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.ChattingActivity;
import com.obtazo.nemo.status.model.ChatStatusMapper;
import com.obtazo.nemo.status.model.TypingStatus;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.FriendChat;
import com.obtazo.nemo.testing.OtherDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatStatusTest {

  // Opening the chat tells the friend I'm here; typing shows on both sides
  @Test
  public void hereAndTyping() throws Exception {
    OtherDevice bob = new OtherDevice("Bob");
    String topic = FriendChat.with(bob);
    ChattingActivity chat = FriendChat.open(topic);
    bob.receiveLiteText(topic, "EnterGroupStatus");
    ((EditText) chat.findViewById(R.id.messageInputEditText)).setText("h");
    bob.receiveLiteText(topic, "TypingStatus");
    bob.sendLiteText(topic, ChatStatusMapper.getInstance().encode(new TypingStatus()));
    Background.until(() -> chat.findViewById(R.id.chatStatusIconContainer).isShown());
    bob.close();
  }
}
