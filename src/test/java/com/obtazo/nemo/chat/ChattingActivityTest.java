/*
 * Drives the chat screen end to end under Robolectric. Bob is a second simulated device that sends
 * to and receives from the chat topic both sides share. Each test gets a fresh Bob and topic from
 * friends() and gives Bob up in close(). Tests act only through views, clicks, touches and
 * intents, then check what reaches Bob, what the chat lists, or what the app stored. Multi-screen
 * flows are chained by hand: the intent one activity started builds the next activity, and that
 * activity's result intent is fed back to the one that started it.
 */
package com.obtazo.nemo.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.obtazo.nemo.HomeActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.EmojiUtil.EmojiCategory;
import com.obtazo.nemo.chat.widget.MediaWidget;
import com.obtazo.nemo.db.Dao;
import com.obtazo.nemo.db.MessageDao;
import com.obtazo.nemo.endpoint.frame.ReceiveText;
import com.obtazo.nemo.message.model.CustomStickerMessage;
import com.obtazo.nemo.message.model.DomainMessage;
import com.obtazo.nemo.message.model.ISecret;
import com.obtazo.nemo.message.model.MessageProcessor;
import com.obtazo.nemo.message.model.PaintMessage;
import com.obtazo.nemo.message.model.PictureMessage;
import com.obtazo.nemo.message.model.ReadedAckMessage;
import com.obtazo.nemo.message.model.SecretPictureMessage;
import com.obtazo.nemo.message.model.SecretTextMessage;
import com.obtazo.nemo.message.model.StickerMessage;
import com.obtazo.nemo.message.model.TextMessage;
import com.obtazo.nemo.message.model.VideoMessage;
import com.obtazo.nemo.message.model.VoiceMessage;
import com.obtazo.nemo.message.view.SecretTextMessageOtherView;
import com.obtazo.nemo.message.view.VideoMessageBigView;
import com.obtazo.nemo.message.view.VoiceMessageSelfView;
import com.obtazo.nemo.notice.NoticeMapper;
import com.obtazo.nemo.sticker.custom.ApplyCustomStickerEffectActivity;
import com.obtazo.nemo.storage.aws.RemoteKeyPath;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.FriendChat;
import com.obtazo.nemo.testing.OtherDevice;
import com.obtazo.nemo.testing.StickerDownload;
import com.obtazo.nemo.util.crop.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChattingActivityTest {

  /**
   * The friend's side of every test; what it receives shows what the app sent.
   */
  private OtherDevice bob;
  /**
   * The chat topic FriendChat.with(bob) returns, passed to every send and receive so both sides
   * use the same chat.
   */
  private String topic;

  @Before
  public void friends() throws Exception {
    bob = new OtherDevice("Bob");
    topic = FriendChat.with(bob);
  }

  @After
  public void close() throws Exception {
    // A new Bob is built before each test, so each one is closed after its test.
    bob.close();
  }

  /** Opens the emoji panel on a tab (by its tag) and returns the grid of the panel's page. */
  private static GridView openEmojiTab(ChattingActivity chat, String tab, int page) {
    // The emoji panel must be open before its category tabs can be clicked; the page id then picks
    // which panel page holds the grid.
    chat.findViewById(R.id.selectEmojiBtn).performClick();
    chat.findViewById(R.id.categoryLayout).findViewWithTag(tab).performClick();
    return (GridView) chat.findViewById(page).findViewById(R.id.gridView);
  }

  /** The bytes the other device downloads for a stored file, as the app's public URL names it. */
  private static byte[] download(RemoteKeyPath path) throws Exception {
    // Reads through the public URL rather than the app's own store, so the check sees what a
    // receiver of the link would get.
    try (InputStream in = new URL(path.toPublicUrl()).openStream()) {
      return IOUtils.toByteArray(in);
    }
  }

  /** A 64x48 JPEG photo in the app's cache, as a picker hands it over. */
  private static File photoFile() throws Exception {
    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
    // The width 64 is what the picture tests later read back from the uploaded file to show it
    // kept its size.
    Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
    photo.eraseColor(Color.GREEN);
    try (OutputStream out = new FileOutputStream(file)) {
      photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    return file;
  }

  /** Picks a photo with the system picker (the camera setting "use native gallery") and sends it with a caption. */
  private static void sendPhotoFromGallery(ChattingActivity chat, String caption) throws Exception {
    // With this setting the gallery action goes to ImagePreviewActivity, which then asks a picker
    // for the photo.
    NemoManagers.pref.setUseNativeGallery(true);
    chat.getWindow().getDecorView().findViewWithTag(MediaWidget.Action.GALLERY).performClick();
    Intent previewIntent = shadowOf(chat).getNextStartedActivity();
    ImagePreviewActivity preview = Robolectric.buildActivity(ImagePreviewActivity.class, previewIntent).setup().get();
    Intent pick = shadowOf(preview).getNextStartedActivity();
    // The picker's answer is faked with the cached JPEG from photoFile().
    shadowOf(preview).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photoFile())));
    // The caption and send wait until the preview has loaded the picked file; sending earlier
    // could go out without the picture.
    Background.until(() -> ((ImageView) preview.findViewById(R.id.pictureImageView)).getDrawable() != null);
    ((EditText) preview.findViewById(R.id.messageInputEditText)).setText(caption);
    preview.findViewById(R.id.sendMessageBtn).performClick();
    // The preview's result intent goes back to the chat as the answer to the intent the chat
    // started, and that answer is what sends the message.
    shadowOf(chat).receiveResult(previewIntent, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
  }

  // From the chat list on the home screen
  @Test
  public void openChatReadsHistoryAndSendsReadReceipt() throws Exception {
    // Waiting until the message is stored means home has a chat row to click when it opens.
    String messageId = bob.sendText(topic, "are you there?").getMessageId();
    Background.until(() -> NemoManagers.chattingManager.findMessage(messageId) != null);
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
        new HomeActivity.CreateIntent(RuntimeEnvironment.getApplication(), "test", HomeActivity.HomeTab.CHATS)).setup().get();
    Background.until(() -> home.findViewById(R.id.chatGroupList) != null
        && ((RecyclerView) home.findViewById(R.id.chatGroupList)).findViewHolderForAdapterPosition(0) != null);
    ((RecyclerView) home.findViewById(R.id.chatGroupList)).findViewHolderForAdapterPosition(0).itemView.performClick();
    ChattingActivity chat = Robolectric.buildActivity(ChattingActivity.class, shadowOf(home).getNextStartedActivity())
        .setup().get();
    // Idling lets the history load and the read receipt go out before the checks.
    Background.idleMainLooper();
    ListView messages = (ListView) chat.findViewById(R.id.messagesListView);
    // The newest message sits at the end of the list, so the last adapter item must be Bob's
    // message.
    assertEquals(messageId, ((DomainMessage) messages.getAdapter().getItem(messages.getAdapter().getCount() - 1))
        .getMessageId());
    // Opening the chat must send Bob a read receipt naming that same message.
    assertEquals(messageId, bob.receive(topic, ReadedAckMessage.class).getReadedMessageId());
  }

  // History that archiving moved out of the live table still reads oldest first
  @Test
  public void archivedHistoryReadsOldestFirst() throws Exception {
    List<String> sent = new ArrayList<>();
    for (String text : new String[] {"one", "two", "three"}) {
      String messageId = bob.sendText(topic, text).getMessageId();
      // Each text is waited for before the next is sent, so the stored order matches the sending
      // order.
      Background.until(() -> NemoManagers.chattingManager.findMessage(messageId) != null);
      sent.add(messageId);
    }
    MessageDao messageDao = Dao.getInstance(RuntimeEnvironment.getApplication(), MessageProcessor.getInstance(),
        NoticeMapper.getInstance()).messageDao;
    // The count passed is the live count for this topic once all three texts are stored; the chat
    // opened next must still list them.
    messageDao.archiveMessages(topic, messageDao.getCount(topic, "MESSAGES"), 1, 0);
    ListView messages = (ListView) FriendChat.open(topic).findViewById(R.id.messagesListView);
    List<String> shown = new ArrayList<>();
    for (int i = 0; i < messages.getAdapter().getCount(); i++) {
      Object item = messages.getAdapter().getItem(i);
      // The adapter can hold items that are not a DomainMessage. Only the three sent ids are
      // collected, in list order, and compared with the sending order one, two, three.
      if (item instanceof DomainMessage && sent.contains(((DomainMessage) item).getMessageId())) {
        shown.add(((DomainMessage) item).getMessageId());
      }
    }
    assertEquals(sent, shown);
  }

  // An unsent text stays as the chat's draft when the chat is left
  @Test
  public void draftIsKeptWhenLeavingTheChat() throws Exception {
    ActivityController<ChattingActivity> first = Robolectric.buildActivity(ChattingActivity.class,
        new ChattingActivity.CreateIntent(RuntimeEnvironment.getApplication(), topic)).setup();
    ((EditText) first.get().findViewById(R.id.messageInputEditText)).setText("half a tho");
    // The draft must survive the full teardown; a second activity for the same topic then has to
    // show it in the input.
    first.pause().stop().destroy();
    ChattingActivity again = FriendChat.open(topic);
    assertEquals("half a tho", ((EditText) again.findViewById(R.id.messageInputEditText)).getText().toString());
  }

  @Test
  public void receiveTextAndGetNotified() throws Exception {
    bob.sendText(topic, "hello Alice");
    NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.NOTIFICATION_SERVICE);
    // A notification is the sign the text arrived; the topic's stored last message is checked
    // after it.
    Background.until(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
    TextMessage received = (TextMessage) NemoManagers.chattingManager.getLastMessage(topic);
    assertEquals("hello Alice", received.getContent());
    assertEquals(bob.uid, received.getSenderId());
    // The notification's pending intent must open the chat for this topic.
    Intent open = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
    assertEquals(topic, open.getStringExtra(ChattingActivity.CHAT_GROUP_TOPIC));
  }

  @Test
  public void sendText() throws Exception {
    ChattingActivity chat = FriendChat.open(topic);
    ((EditText) chat.findViewById(R.id.messageInputEditText)).setText("hi Bob");
    // Typing is expected to send Bob a typing status before the message itself is sent.
    bob.receiveLiteText(topic, "TypingStatus");
    chat.findViewById(R.id.sendMessageBtn).performClick();
    assertEquals("hi Bob", bob.receive(topic, TextMessage.class).getContent());
  }

  @Test
  public void sendSecretText() throws Exception {
    ChattingActivity chat = FriendChat.open(topic);
    // The lock switches the input to secret mode, so the next send must come out as a
    // SecretTextMessage that Bob can decrypt.
    chat.findViewById(R.id.lock).performClick();
    Background.idleMainLooper();
    ((EditText) chat.findViewById(R.id.messageInputEditText)).setText("a secret");
    chat.findViewById(R.id.sendMessageBtn).performClick();
    assertEquals("a secret", bob.receive(topic, SecretTextMessage.class).getDecryptedContent());
  }

  // A friend's secret opens (after the one-time tip) and stays opened
  @Test
  public void readSecretText() throws Exception {
    String secretId = bob.sendMessage(topic, SecretTextMessage.createBySender("psst")).getMessageId();
    ChattingActivity chat = FriendChat.open(topic);
    Background.until(() -> FriendChat.find(chat, SecretTextMessageOtherView.class) != null);
    SecretTextMessageOtherView bubble = FriendChat.find(chat, SecretTextMessageOtherView.class);
    bubble.findViewById(R.id.readSecretBtn).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Background.idleMainLooper();
    TextView text = (TextView) bubble.findViewById(R.id.textMessageTextView);
    assertEquals(View.VISIBLE, text.getVisibility());
    assertEquals("psst", text.getText().toString());
    // The opened state is kept on the stored message as well as on the view.
    assertTrue(((ISecret) NemoManagers.chattingManager.findMessage(secretId)).isState(ISecret.State.OPENED));
  }

  @Test
  public void sendStickerFromAFreePackage() throws Exception {
    // The package is downloaded before the chat opens, so its tab can fill the grid.
    StickerDownload.free("smiles");
    ChattingActivity chat = FriendChat.open(topic);
    GridView grid = openEmojiTab(chat, "basic", R.id.emojiAnimGridView);
    Background.idleMainLooper();
    View first = grid.getAdapter().getView(0, null, grid);
    // The first tap only previews the sticker; the second tap on the same item sends it.
    grid.performItemClick(first, 0, 0);
    Background.idleMainLooper();
    grid.performItemClick(first, 0, 0);
    assertEquals("smiles_01", bob.receive(topic, StickerMessage.class).getCode());
  }

  // A touch on the grid closes the preview before the second tap's click arrives
  @Test
  public void sendPreviewedStickerByTappingItAgain() throws Exception {
    GridView grid = openEmojiTab(FriendChat.open(topic), "cupcake", R.id.emojiAnimGridView);
    Background.idleMainLooper();
    View first = grid.getAdapter().getView(0, null, grid);
    grid.performItemClick(first, 0, 0);
    Background.idleMainLooper();
    grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    grid.performItemClick(first, 0, 0);
    assertEquals("cupcake_01", bob.receive(topic, StickerMessage.class).getCode());
  }

  @Test
  public void createAndSendCustomSticker() throws Exception {
    ChattingActivity chat = FriendChat.open(topic);
    GridView grid = openEmojiTab(chat, EmojiCategory.CUSTOM_STICKER.name(), R.id.customStickerGridView);
    // Item 0 of the custom grid is the entry that starts making a sticker, so no item view is
    // needed for the click.
    grid.performItemClick(null, 0, 0);
    Intent create = shadowOf(chat).getNextStartedActivity();
    ApplyCustomStickerEffectActivity effects = Robolectric.buildActivity(ApplyCustomStickerEffectActivity.class, create)
        .setup().get();
    Background.idleMainLooper();
    // The effects screen starts the crop screen by itself, and the crop screen in turn starts a
    // picker.
    Intent cropIntent = shadowOf(effects).getNextStartedActivity();
    CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
    Intent pick = shadowOf(crop).getNextStartedActivity();
    shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photoFile())));
    ArrayList<View> ok = new ArrayList<>();
    crop.getWindow().getDecorView().findViewsWithText(ok, crop.getString(android.R.string.ok), View.FIND_VIEWS_WITH_TEXT);
    // OK stays disabled until the cropper has loaded the picked photo.
    Background.until(() -> ok.get(0).isEnabled());
    ok.get(0).performClick();
    Background.until(crop::isFinishing);
    // Each result is handed back up the chain: crop to effects, then effects to chat.
    shadowOf(effects).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
    effects.findViewById(R.id.okBtn).performClick();
    Background.until(effects::isFinishing);
    shadowOf(chat).receiveResult(create, Activity.RESULT_OK, shadowOf(effects).getResultIntent());
    // The new sticker shows after the create entry, at position 1, which is clicked next.
    Background.until(() -> grid.getAdapter().getCount() > 1);
    grid.performItemClick(null, 1, 1);
    CustomStickerMessage got = bob.receive(topic, CustomStickerMessage.class);
    byte[] stored = download(got.getRemoteKeyPaths().get(0));
    // The source photo is 64 pixels wide, yet the stored sticker must be 256 wide.
    assertEquals(256, BitmapFactory.decodeByteArray(stored, 0, stored.length).getWidth());
  }

  @Test
  public void sendPhotoFromGalleryWithCaption() throws Exception {
    sendPhotoFromGallery(FriendChat.open(topic), "look");
    PictureMessage got = bob.receive(topic, PictureMessage.class);
    assertEquals("look", got.getText());
    // Unlike the sticker, the photo keeps its 64-pixel width after upload.
    byte[] stored = download(got.getRemoteKeyPathWithS3EndPoint(false));
    assertEquals(64, BitmapFactory.decodeByteArray(stored, 0, stored.length).getWidth());
  }

  @Test
  public void sendSecretPhoto() throws Exception {
    ChattingActivity chat = FriendChat.open(topic);
    // With the lock on, the same gallery flow must send a SecretPictureMessage.
    chat.findViewById(R.id.lock).performClick();
    sendPhotoFromGallery(chat, "for your eyes");
    SecretPictureMessage got = bob.receive(topic, SecretPictureMessage.class);
    assertEquals("for your eyes", got.getDecryptedText());
    // The stored file is decrypted before decoding; a width of 64 shows it is the photo that was
    // sent.
    byte[] stored = SecretPictureMessage.decryptBitmap(download(got.getRemoteKeyPathWithS3EndPoint()));
    assertEquals(64, BitmapFactory.decodeByteArray(stored, 0, stored.length).getWidth());
  }

  @Test
  public void drawAndSendPainting() throws Exception {
    ChattingActivity chat = FriendChat.open(topic);
    chat.getWindow().getDecorView().findViewWithTag(MediaWidget.Action.PAINT).performClick();
    View board = chat.findViewById(R.id.paintView);
    // Down, move and up make one stroke from (1,1) through (5,5) to (9,9), so the board has
    // something drawn to send.
    board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    board.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 5, 5, 0));
    board.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 9, 9, 0));
    chat.findViewById(R.id.sendBtn).performClick();
    PaintMessage got = bob.receive(topic, PaintMessage.class);
    byte[] stored = download(got.getRemoteKeyPathWithS3EndPoint());
    // The stored painting must be 640 pixels wide, whatever the stroke.
    assertEquals(640, BitmapFactory.decodeByteArray(stored, 0, stored.length).getWidth());
  }

  @Test
  public void recordAndSendVoice() throws Exception {
    // The app is told the microphone can be used before the voice panel opens.
    NemoManagers.pref.setMicAvailable(true);
    // Robolectric's microphone answers at once; this one at a real one's pace (8000 16-bit samples a second)
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override
      public int readInByteArray(byte[] audioData, int offset, int size, boolean isBlocking) {
        try {
          // At 8000 samples of 2 bytes each, 16000 bytes fill a second, 16 per millisecond; a read
          // of 3200 bytes sleeps 200 ms, as long as recording them would take.
          Thread.sleep(size / 16);
        } catch (InterruptedException e) {
          // An interrupted sleep reports that no bytes were read.
          return 0;
        }
        return size;
      }
    });
    ChattingActivity chat = FriendChat.open(topic);
    chat.getWindow().getDecorView().findViewWithTag(MediaWidget.Action.VOICE).performClick();
    Background.idleMainLooper();
    View hold = chat.findViewById(R.id.voiceRecordBtn);
    // The touch lands in the middle of the button so it falls inside the view.
    float x = hold.getWidth() / 2f;
    float y = hold.getHeight() / 2f;
    hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    long start = System.currentTimeMillis();
    // Real time must pass, since the fake microphone feeds data at a real pace; holding for 1.5 s
    // gives a recording to send.
    Background.until(() -> System.currentTimeMillis() - start > 1500);
    // The up event's time is 1500 ms after the down event, matching the real wait.
    hold.dispatchTouchEvent(MotionEvent.obtain(0, 1500, MotionEvent.ACTION_UP, x, y, 0));
    Background.until(() -> {
      // The main looper is moved forward 100 ms on each check so delayed tasks run, until Bob has
      // a ReceiveText frame.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the recording is handed on 300 ms later
      return bob.hasReceived(ReceiveText.class, null);
    });
    VoiceMessage got = bob.receive(topic, VoiceMessage.class);
    byte[] stored = download(got.getRemoteKeyPathWithS3EndPoint());
    // The upload must be as long as the message says and begin with the four ASCII bytes "caff".
    assertEquals(got.getFileLength(), stored.length);
    assertEquals("caff", new String(stored, 0, 4, "US-ASCII"));
    AtomicInteger played = new AtomicInteger();
    // Each chunk the player writes adds its length, so played counts the sound bytes the bubble
    // plays.
    ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> played.addAndGet(pcm.length));
    FriendChat.find(chat, VoiceMessageSelfView.class).findViewById(R.id.bubble).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Background.until(() -> played.get() >= 8000); // at least half a second of sound
  }

  @Test
  public void sendAndWatchVideo() throws Exception {
    File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
    // The clip is a few fixed bytes; the test checks only that they come back unchanged.
    FileUtils.writeByteArrayToFile(clip, new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2' });
    ChattingActivity chat = FriendChat.open(topic);
    chat.getWindow().getDecorView().findViewWithTag(MediaWidget.Action.VIDEO).performClick();
    Intent pick = shadowOf(chat).getNextStartedActivity();
    // Handing the picked file to the chat as the picker's result is what sends the video.
    shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
    VideoMessage got = bob.receive(topic, VideoMessage.class);
    assertArrayEquals(FileUtils.readFileToByteArray(clip), download(got.getRemoteKeyPathWithS3EndPoint(false)));
    // The big view shows once the sent video is listed in the chat.
    Background.until(() -> FriendChat.find(chat, VideoMessageBigView.class) != null);
    FriendChat.find(chat, VideoMessageBigView.class).performClick();
    VideoViewerActivity viewer = Robolectric.buildActivity(VideoViewerActivity.class, shadowOf(chat).getNextStartedActivity())
        .setup().get();
    VideoView video = FriendChat.find(viewer, VideoView.class);
    // The viewer must play the file the message names, so the last segment of its URI is compared
    // with the file name.
    assertEquals(got.getFileName(), Uri.parse(shadowOf(video).getVideoURIString()).getLastPathSegment());
  }
}
