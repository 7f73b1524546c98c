/*
 * Tests the chat actions reached through long-press menus, the sticker preview, a location request
 * and received pictures, each driven under Robolectric against Bob, a simulated friend. The setup
 * matches the chat screen tests: each test gets a fresh Bob and shared topic, and Bob is closed
 * afterwards. Results are read from what Bob or a second friend receives, or from the app's stored
 * messages.
 */
package com.obtazo.nemo.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.map.LocationPickerActivity;
import com.obtazo.nemo.message.model.AskLocationMessage;
import com.obtazo.nemo.message.model.LikePictureMessage;
import com.obtazo.nemo.message.model.LocationMessage;
import com.obtazo.nemo.message.model.PictureMessage;
import com.obtazo.nemo.message.model.StickerMessage;
import com.obtazo.nemo.message.model.TextMessage;
import com.obtazo.nemo.message.view.AskLocationMessageOtherView;
import com.obtazo.nemo.message.view.PictureMessageBigView;
import com.obtazo.nemo.message.view.StickerMessageSelfView;
import com.obtazo.nemo.message.view.TextMessageOtherView;
import com.obtazo.nemo.share.SelectSharingChatGroupActivity;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.FriendChat;
import com.obtazo.nemo.testing.OtherDevice;
import com.obtazo.nemo.testing.SentPicture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {

  private OtherDevice bob;
  /**
   * Shared by Bob's sends and by the chat that FriendChat.open shows.
   */
  private String topic;

  @Before
  public void friends() throws Exception {
    bob = new OtherDevice("Bob");
    topic = FriendChat.with(bob);
  }

  @After
  public void close() throws Exception {
    bob.close();
  }

  /** Long-presses the first received text and picks the action from the dialog. */
  private static void longPressText(ChattingActivity chat, int action) throws Exception {
    // The text arrives from Bob after the chat opens, so the helper waits until its view is
    // listed.
    Background.until(() -> FriendChat.find(chat, TextMessageOtherView.class) != null);
    FriendChat.find(chat, TextMessageOtherView.class).findViewById(R.id.textMessageTextView).performLongClick();
    // The long press opens an AlertDialog whose list holds the actions.
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    ListView items = dialog.getListView();
    for (int i = 0; i < items.getCount(); i++) {
      // Items are matched by the label of the given string resource rather than by position.
      if (items.getItemAtPosition(i).toString().equals(chat.getString(action))) {
        shadowOf(dialog).clickOnItem(i);
        return;
      }
    }
    // No label matched, so the error shows the raw resource id.
    throw new AssertionError(action + " not offered");
  }

  // With the stickers bundled with the app: their tabs are in a new account's emoji panel; the
  // sticker sent reaches the friend and shows in the chat with its art from the server
  @Test
  public void sendBundledSticker() throws Exception {
    ChattingActivity chat = FriendChat.open(topic);
    chat.findViewById(R.id.selectEmojiBtn).performClick();
    View tabs = chat.findViewById(R.id.categoryLayout);
    // The bundled tabs must be there with no sticker download first, unlike the free package the
    // chat screen test fetches.
    assertNotNull(tabs.findViewWithTag("rabbit"));
    assertNotNull(tabs.findViewWithTag("rageface"));
    tabs.findViewWithTag("cupcake").performClick();
    View panel = chat.findViewById(R.id.emojiAnimGridView);
    GridView grid = (GridView) panel.findViewById(R.id.gridView);
    // a tap on the sticker shows its preview, a tap on the preview sends it
    grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
    // The test waits until the preview shows before tapping it.
    Background.until(() -> panel.findViewById(R.id.stickerPreviewLayout).isShown());
    panel.findViewById(R.id.stickerPreviewLayout).performClick();
    assertEquals("cupcake_01", bob.receive(topic, StickerMessage.class).getCode());
    // The sent sticker must also show in the chat with its image loaded.
    Background.until(() -> FriendChat.find(chat, StickerMessageSelfView.class) != null && ((ImageView) FriendChat
        .find(chat, StickerMessageSelfView.class).findViewById(R.id.stickerMessageImageView)).getDrawable() != null);
  }

  // Forward a received text to another friend's chat
  @Test
  public void forwardTextToAnotherChat() throws Exception {
    OtherDevice carol = new OtherDevice("Carol");
    // Carol is a second friend with her own chat and is the target of the forward.
    String carolTopic = FriendChat.befriend(carol);
    bob.sendText(topic, "pass it on");
    ChattingActivity chat = FriendChat.open(topic);
    longPressText(chat, R.string.forward);
    SelectSharingChatGroupActivity select = Robolectric.buildActivity(SelectSharingChatGroupActivity.class,
        shadowOf(chat).getNextStartedActivity()).setup().get();
    // The list fills after the activity starts, so each check searches the visible rows and
    // selects the one titled Carol.
    Background.until(() -> {
      RecyclerView list = (RecyclerView) select.findViewById(R.id.allChatGroupsListView);
      for (int i = 0; i < list.getChildCount(); i++) {
        TextView title = (TextView) list.getChildAt(i).findViewById(R.id.itemTopicTitleTextView);
        if (title.getText().toString().equals("Carol")) {
          list.getChildAt(i).performClick();
          return true;
        }
      }
      return false;
    });
    // The share button sends the text to the chosen chat.
    select.findViewById(R.id.shareSelectedPictureBtn).performClick();
    assertEquals("pass it on", carol.receive(carolTopic, TextMessage.class).getContent());
    // Carol is not part of the @After teardown, so she is closed here.
    carol.close();
  }

  // Copy a received text, then delete it
  @Test
  public void copyThenDeleteText() throws Exception {
    TextMessage text = (TextMessage) bob.sendText(topic, "copy me");
    ChattingActivity chat = FriendChat.open(topic);
    longPressText(chat, R.string.popup_copy);
    ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
    // The copy action must have put the text on the clipboard as its first item.
    assertEquals("copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    longPressText(chat, R.string.delete_message);
    // Delete removes the message from the store as well as from the list.
    assertNull(NemoManagers.chattingManager.findMessage(text.getMessageId()));
  }

  // Answer a "send me your location" request from the request's button
  @Test
  public void answerLocationRequest() throws Exception {
    bob.sendMessage(topic, AskLocationMessage.createBySender());
    ChattingActivity chat = FriendChat.open(topic);
    Background.until(() -> FriendChat.find(chat, AskLocationMessageOtherView.class) != null);
    FriendChat.find(chat, AskLocationMessageOtherView.class).findViewById(R.id.askButton).performClick();
    Intent pick = shadowOf(chat).getNextStartedActivity();
    LocationPickerActivity picker = Robolectric.buildActivity(LocationPickerActivity.class, pick).setup().get();
    picker.findViewById(R.id.shareLocationBtn).performClick();
    // The picker's result, handed back to the chat, makes the location message go out.
    shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    // No field is checked; receiving a LocationMessage at all is the check.
    bob.receive(topic, LocationMessage.class);
  }

  private ChattingActivity chatWithDownloadedPicture() throws Exception {
    ChattingActivity chat = FriendChat.open(topic);
    // The like button shows once the picture is ready, so both picture tests wait for it before
    // acting.
    Background.until(() -> {
      PictureMessageBigView view = FriendChat.find(chat, PictureMessageBigView.class);
      return view != null && view.findViewById(R.id.likeButton).getVisibility() == View.VISIBLE;
    });
    return chat;
  }

  // Like a received photo; the sender gets the like
  @Test
  public void likeReceivedPhoto() throws Exception {
    // Bob sends a picture message, and its id is what the like must name.
    PictureMessage picture = SentPicture.send(bob, topic);
    ChattingActivity chat = chatWithDownloadedPicture();
    FriendChat.find(chat, PictureMessageBigView.class).findViewById(R.id.likeButton).performClick();
    assertEquals(picture.getMessageId(), bob.receive(topic, LikePictureMessage.class).getLikedMessageId());
  }

  // Open the picture full screen (the sender sees it watched), then delete it from the viewer
  @Test
  public void viewPhotoFullScreenAndDeleteIt() throws Exception {
    PictureMessage picture = SentPicture.send(bob, topic);
    ChattingActivity chat = chatWithDownloadedPicture();
    FriendChat.find(chat, PictureMessageBigView.class).performClick();
    // Opening the picture is expected to send Bob a light text carrying the picture's id.
    bob.receiveLiteText(topic, picture.getMessageId());
    Intent view = shadowOf(chat).getNextStartedActivity();
    ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, view).setup().get();
    Background.until(() -> ((ImageView) viewer.findViewById(R.id.touchImageView)).getDrawable() != null);
    // clickMenuItem returns true when the menu item was handled, and the delete must also remove
    // the stored message.
    assertTrue(shadowOf(viewer).clickMenuItem(R.id.deleteMessageAndFile));
    assertNull(NemoManagers.chattingManager.findMessage(picture.getMessageId()));
  }
}
