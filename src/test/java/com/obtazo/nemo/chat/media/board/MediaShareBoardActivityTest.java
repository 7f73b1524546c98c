/*
 * Drives two media screens of a chat under Robolectric, with a second device as the friend. One
 * test follows a received picture from the chat's history menu into the shared-media board and on
 * to the image viewer. The other opens the audio player on a clip whose file was never fetched and
 * expects the activity to finish during setup. withTag lets the board's thumbnails be found by the
 * message object they carry as a tag.
 */
package com.obtazo.nemo.chat.media.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.AudioPlayerActivity;
import com.obtazo.nemo.chat.ChattingActivity;
import com.obtazo.nemo.chat.ImageViewerActivity;
import com.obtazo.nemo.message.model.AudioMessage;
import com.obtazo.nemo.message.model.PictureMessage;
import com.obtazo.nemo.message.view.PictureMessageBigView;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.FriendChat;
import com.obtazo.nemo.testing.OtherDevice;
import com.obtazo.nemo.testing.SentPicture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;

@RunWith(RobolectricTestRunner.class)
public class MediaShareBoardActivityTest {

  /**
   * Depth-first, pre-order search: the view itself is checked before its children, and the first
   * match in child order wins. A view that is not a ViewGroup ends the loop at once through the
   * instanceof test in its condition. A result of null means no view in the tree has such a tag.
   */
  private static View withTag(View view, Class<?> tag) {
    if (tag.isInstance(view.getTag())) {
      return view;
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      View found = withTag(((ViewGroup) view).getChildAt(i), tag);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  // The chat's history shows the received picture; tapping it opens the viewer
  @Test
  public void browseSharedPictures() throws Exception {
    OtherDevice bob = new OtherDevice("Bob");
    String topic = FriendChat.with(bob);
    PictureMessage picture = SentPicture.send(bob, topic);
    ChattingActivity chat = FriendChat.open(topic);
    // The history menu is used only after the picture view exists and its like button is visible,
    // the point at which the test treats the picture as fully shown in the chat.
    Background.until(() -> FriendChat.find(chat, PictureMessageBigView.class) != null
        && FriendChat.find(chat, PictureMessageBigView.class).findViewById(R.id.likeButton).getVisibility() == View.VISIBLE);
    assertTrue(shadowOf(chat).clickMenuItem(R.id.historyItem));
    // The board is built from the intent the chat started, so it gets the same extras the menu
    // item put there.
    MediaShareBoardActivity board = Robolectric.buildActivity(MediaShareBoardActivity.class,
        shadowOf(chat).getNextStartedActivity()).setup().get();
    Background.until(() -> withTag(board.getWindow().getDecorView(), PictureMessage.class) != null);
    View thumbnail = withTag(board.getWindow().getDecorView(), PictureMessage.class);
    assertEquals(picture.getMessageId(), ((PictureMessage) thumbnail.getTag()).getMessageId());
    thumbnail.performClick();
    Intent view = shadowOf(board).getNextStartedActivity();
    assertEquals(ImageViewerActivity.class.getName(), view.getComponent().getClassName());
    bob.close();
  }

  // The music player, opened on a received clip whose file is not downloaded, closes without a crash
  @Test
  public void audioPlayerWithoutFilesCloses() throws Exception {
    OtherDevice bob = new OtherDevice("Bob");
    String topic = FriendChat.with(bob);
    String clipId = bob.sendMessage(topic, AudioMessage.createBySender("song.m4a", null, "Song", 1000, 0, 0,
        NemoManagers.pref.getBestS3Endpoint())).getMessageId();
    Background.until(() -> NemoManagers.chattingManager.findMessage(clipId) != null);
    // Robolectric's player passes calls made in a state a device refuses, unless told to fail them
    ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> shadow.setInvalidStateBehavior(InvalidStateBehavior.ASSERT));
    // With the clip's file absent, the activity should call finish while setup runs. The pause,
    // stop and destroy calls then check that the rest of its lifecycle also runs without failing.
    ActivityController<AudioPlayerActivity> player = Robolectric.buildActivity(AudioPlayerActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), AudioPlayerActivity.class).putExtra(AudioPlayerActivity.MSG_UID, clipId))
        .setup();
    assertTrue(player.get().isFinishing());
    player.pause().stop().destroy();
    bob.close();
  }
}
