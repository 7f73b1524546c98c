/*
 * Tests sharing a YouTube video in a chat and searching for one. In the first test, the chat's
 * YOUTUBE action opens YoutubePickerActivity, and the music chart fills a list. Clicking the first
 * item opens YoutubeSendActivity, whose send button produces the result. Each activity is built
 * separately, so the results are handed back by hand: sender to picker, then picker to chat. Bob's
 * device then receives the YoutubeMessage, and tapping its big view must start playback. The
 * second test submits a search word, advances the main looper past the typing delay and expects
 * exactly one video.
 */
package com.obtazo.nemo.youtube;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.ChattingActivity;
import com.obtazo.nemo.chat.YoutubePickerActivity;
import com.obtazo.nemo.chat.YoutubeSendActivity;
import com.obtazo.nemo.chat.widget.MediaWidget;
import com.obtazo.nemo.message.model.YoutubeMessage;
import com.obtazo.nemo.message.view.YoutubeMessageBigView;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.FriendChat;
import com.obtazo.nemo.testing.OtherDevice;
import com.obtazo.nemo.testing.TestAccounts;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YoutubeJobTest {

  // Pick from the music chart, send, and watch it in the chat
  @Test
  public void shareAndWatch() throws Exception {
    OtherDevice bob = new OtherDevice("Bob");
    String topic = FriendChat.with(bob);
    ChattingActivity chat = FriendChat.open(topic);
    chat.getWindow().getDecorView().findViewWithTag(MediaWidget.Action.YOUTUBE).performClick();
    Intent pick = shadowOf(chat).getNextStartedActivity();
    YoutubePickerActivity picker = Robolectric.buildActivity(YoutubePickerActivity.class, pick).setup().get();
    picker.findViewById(R.id.musicButton).performClick();
    ListView list = (ListView) picker.findViewById(R.id.youtubeListView);
    // Both conditions are awaited, so the click acts on a first row whose item has loaded.
    Background.until(() -> list.getAdapter().getCount() > 0 && list.getAdapter().getItem(0) != null);
    shadowOf(list).performItemClick(0);
    Intent send = shadowOf(picker).getNextStartedActivity();
    YoutubeSendActivity sender = Robolectric.buildActivity(YoutubeSendActivity.class, send).setup().get();
    sender.findViewById(R.id.sendBtn).performClick();
    // Results are delivered innermost first, so the picker has the sender's result before it
    // passes its own result to the chat.
    shadowOf(picker).receiveResult(send, Activity.RESULT_OK, shadowOf(sender).getResultIntent());
    shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    // Bob's device reads the sent message from the topic. Its title must be that of the chart's
    // first item, the one clicked.
    YoutubeMessage got = bob.receive(topic, YoutubeMessage.class);
    assertEquals("Sunset Song", got.getTitle());
    FriendChat.find(chat, YoutubeMessageBigView.class).performClick();
    // Tapping the message's big view in the chat must lead to youtubeIsPlaying reporting this
    // message, polled until true.
    Background.until(() -> chat.youtubeIsPlaying(got));
    bob.close();
  }

  // Search results give their ids as objects, unlike the charts
  @Test
  public void searchFindsVideosByWords() throws Exception {
    // An account is signed up first. The picker is then opened from a plain Intent rather than
    // from a chat.
    TestAccounts.signUp("Alice");
    YoutubePickerActivity picker = Robolectric.buildActivity(YoutubePickerActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), YoutubePickerActivity.class)).setup().get();
    picker.onQueryTextSubmit("trailer");
    // Advancing the main looper's clock by 250 ms runs the delayed search. With a longer delay the
    // list would stay empty and the wait below would not end.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); // the search waits for more typing
    ListView list = (ListView) picker.findViewById(R.id.youtubeListView);
    Background.until(() -> list.getAdapter().getCount() == 1 && list.getAdapter().getItem(0) != null);
    // The single result must carry the id "vid-trailer3", read through YoutubeVideo.getId.
    assertEquals("vid-trailer3", ((YoutubeVideo) list.getAdapter().getItem(0)).getId());
  }
}
