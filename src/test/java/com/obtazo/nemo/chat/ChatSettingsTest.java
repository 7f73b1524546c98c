/*
 * Exercises the chat screen's settings menu against a second device. Each test sets up a friend
 * chat with Bob and drives a menu item. Export starts an e-mail intent whose stream is a zip
 * holding backup.html. Clear asks for confirmation and then empties the stored messages. The
 * wallpaper item opens WallpaperSettingActivity, where a download and a choice end in the chat
 * group's background file name. export and withTag are helpers shared by the tests, and every test
 * closes Bob's device at its end.
 */
package com.obtazo.nemo.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.message.model.SecretTextMessage;
import com.obtazo.nemo.message.view.TextMessageOtherView;
import com.obtazo.nemo.setting.wallpaper.WallpaperData;
import com.obtazo.nemo.setting.wallpaper.WallpaperSettingActivity;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.FriendChat;
import com.obtazo.nemo.testing.OtherDevice;
import com.obtazo.nemo.testing.SentPicture;

import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatSettingsTest {

  // Export the history by e-mail, then clear it
  @Test
  public void exportThenClearHistory() throws Exception {
    OtherDevice bob = new OtherDevice("Bob");
    String topic = FriendChat.with(bob);
    bob.sendText(topic, "keep this");
    ChattingActivity chat = FriendChat.open(topic);
    // Waits for Bob's text to show as a received message, so the export has something to include.
    Background.until(() -> FriendChat.find(chat, TextMessageOtherView.class) != null);
    assertTrue(shadowOf(chat).clickMenuItem(R.id.exportItem));
    // The e-mail activity starts once the export is ready; peeking waits without consuming the
    // intent read next.
    Background.until(() -> shadowOf(chat).peekNextStartedActivity() != null);
    Intent email = shadowOf(chat).getNextStartedActivity();
    assertEquals("application/zip", email.getType());
    // The zip is opened from the path of the EXTRA_STREAM URI, so it is read straight from disk.
    File zip = new File(((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    try (ZipFile backup = new ZipFile(zip)) {
      ZipEntry html = backup.getEntry("backup.html");
      assertTrue(IOUtils.toString(backup.getInputStream(html), "UTF-8").contains("keep this"));
    }
    // The clear item shows a confirmation dialog; its positive button must be pressed before the
    // history is removed.
    assertTrue(shadowOf(chat).clickMenuItem(R.id.clearMessageItem));
    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Polls the first page of up to 30 messages until it comes back empty.
    Background.until(() -> NemoManagers.chattingManager.listMessages(topic, 30, 0).isEmpty());
    bob.close();
  }

  /** Exports the open chat's history by its menu and returns backup.html from the zip. */
  private static String export(ChattingActivity chat) throws Exception {
    assertTrue(shadowOf(chat).clickMenuItem(R.id.exportItem));
    Background.until(() -> shadowOf(chat).peekNextStartedActivity() != null);
    // Consumes the started intent, unlike the peek used for the wait.
    File zip = new File(((Uri) shadowOf(chat).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    try (ZipFile backup = new ZipFile(zip)) {
      return IOUtils.toString(backup.getInputStream(backup.getEntry("backup.html")), "UTF-8");
    }
  }

  // A received picture is exported as the italic note its message type gives
  @Test
  public void exportShowsPictureAsItalicNote() throws Exception {
    OtherDevice bob = new OtherDevice("Bob");
    String topic = FriendChat.with(bob);
    String pictureId = SentPicture.send(bob, topic).getMessageId();
    Background.until(() -> NemoManagers.chattingManager.findMessage(pictureId) != null);
    // The expected span holds the note text that the picture message type gives for exports.
    assertTrue(export(FriendChat.open(topic)).contains("<span class=\"italic-font\">Export message picture</span>"));
    bob.close();
  }

  // Secret texts are left out of the export, and a full export batch of them does not end it
  @Test
  public void exportKeepsTextsAfterManySecretTexts() throws Exception {
    OtherDevice bob = new OtherDevice("Bob");
    String topic = FriendChat.with(bob);
    String lastSecretId = null;
    // 500 secret texts, then one plain text; the export must still reach the plain one.
    for (int i = 0; i < 500; i++) {
      lastSecretId = bob.sendMessage(topic, SecretTextMessage.createBySender("psst")).getMessageId();
    }
    String secretId = lastSecretId;
    // Waits for the last secret before sending the plain text, so the plain text arrives after all
    // of them.
    Background.until(() -> NemoManagers.chattingManager.findMessage(secretId) != null);
    String textId = bob.sendText(topic, "after the secrets").getMessageId();
    Background.until(() -> NemoManagers.chattingManager.findMessage(textId) != null);
    assertTrue(export(FriendChat.open(topic)).contains("after the secrets"));
    bob.close();
  }

  /** The first view with the id whose tag is of the type (and, if given, equals the value). */
  private static View withTag(View view, int id, Class<?> tag, Object... value) {
    // value is an optional varargs match. With no value, any tag of the type passes; otherwise
    // only a tag equal to value[0] passes. Example: withTag(root, View.NO_ID, Integer.class, 3)
    // finds a view without an id whose tag is the Integer 3.
    if (view.getId() == id && tag.isInstance(view.getTag()) && (value.length == 0 || value[0].equals(view.getTag()))) {
      return view;
    }
    // Depth-first search through the children in order. The loop condition stops at once for a
    // view that is not a ViewGroup.
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      View found = withTag(((ViewGroup) view).getChildAt(i), id, tag, value);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  // Download a wallpaper and set it for this chat; the cell becomes choosable once
  // its file is here
  @Test
  public void downloadAndSetWallpaper() throws Exception {
    OtherDevice bob = new OtherDevice("Bob");
    String topic = FriendChat.with(bob);
    ChattingActivity chat = FriendChat.open(topic);
    assertTrue(shadowOf(chat).clickMenuItem(R.id.modifyWallpaperItem));
    Intent pick = shadowOf(chat).getNextStartedActivity();
    WallpaperSettingActivity setting = Robolectric.buildActivity(WallpaperSettingActivity.class, pick).setup().get();
    // The first download button with a String tag is used; that tag is the wallpaper code.
    View download = withTag(setting.getWindow().getDecorView(), R.id.downloadBtn, String.class);
    String code = (String) download.getTag();
    // The wallpaper's cell is tagged with its enum ordinal: the third WallpaperData entry gives 2.
    int order = WallpaperData.getByCode(code).ordinal();
    download.performClick();
    // The choosable cell appears only once the file is here, so the test polls the view tree for
    // it.
    Background.until(() -> withTag(setting.getWindow().getDecorView(), View.NO_ID, Integer.class, order) != null);
    withTag(setting.getWindow().getDecorView(), View.NO_ID, Integer.class, order).performClick();
    // Choosing the cell stores the code as the chat group's background file name.
    Background.until(() -> code.equals(NemoManagers.chatGroupManager.findChatGroupByTopic(topic).getBackgroundFileName()));
    // Hands the setting screen's result back to the chat, as the chat would get it when that
    // screen returns.
    shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, shadowOf(setting).getResultIntent());
    bob.close();
  }
}
