/*
 * Covers the two ways content reaches a chat from outside the app: text sent by another app, and a
 * photo just taken by another camera app. The text case checks through the package manager that
 * the app offers itself for an ACTION_SEND. The photo case goes through a media store change
 * notice, the detection service's notification, a preview and the chat picker. NewPhotoProvider is
 * registered under the media store's authority and answers every query with one row describing a
 * JPEG that the test writes. Both cases end in sendToBob and are verified by Bob's device
 * receiving the message.
 */
package com.obtazo.nemo.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.nemo.R;
import com.obtazo.nemo.android.service.DetectExternalImageIntentService;
import com.obtazo.nemo.chat.ImagePreviewActivity;
import com.obtazo.nemo.message.model.PictureMessage;
import com.obtazo.nemo.message.model.TextMessage;
import com.obtazo.nemo.testing.AppServices;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.FriendChat;
import com.obtazo.nemo.testing.OtherDevice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareIntoChatsTest {

  /** Picks the one chat, Bob's, and shares. */
  private static void sendToBob(SelectSharingChatGroupActivity select) throws Exception {
    // The list fills asynchronously, so the test waits until at least one row is laid out.
    Background.until(() -> ((RecyclerView) select.findViewById(R.id.allChatGroupsListView)).getChildCount() > 0);
    RecyclerView list = (RecyclerView) select.findViewById(R.id.allChatGroupsListView);
    // The first row must be Bob's chat, the only chat FriendChat set up.
    assertEquals("Bob", ((TextView) list.getChildAt(0).findViewById(R.id.itemTopicTitleTextView)).getText().toString());
    list.getChildAt(0).performClick();
    // The same share button sends both text and pictures.
    select.findViewById(R.id.shareSelectedPictureBtn).performClick();
  }

  // Another app shares text; the app offers itself, and the text goes to the chosen chat
  @Test
  public void shareTextFromAnotherApp() throws Exception {
    OtherDevice bob = new OtherDevice("Bob");
    String topic = FriendChat.with(bob);
    Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this");
    boolean offered = false;
    for (ResolveInfo target : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(send, 0)) {
      // Every resolved activity is checked, so the order of the candidates does not matter.
      offered |= target.activityInfo.name.equals(SelectSharingChatGroupActivity.class.getName());
    }
    assertTrue(offered);
    // The intent is then pointed straight at the picker, as the chooser would do once the app is
    // picked.
    send.setClass(RuntimeEnvironment.getApplication(), SelectSharingChatGroupActivity.class);
    sendToBob(Robolectric.buildActivity(SelectSharingChatGroupActivity.class, send).setup().get());
    assertEquals("look at this", bob.receive(topic, TextMessage.class).getContent());
    bob.close();
  }

  /** The media store's one new picture, as the camera app that took it left it. */
  public static class NewPhotoProvider extends ContentProvider {
    /**
     * A static field, because Robolectric creates the provider itself. The test must set it before
     * any query reaches DATA.
     */
    static File file;

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      // The cursor has exactly the columns asked for, and any column not handled below is null.
      MatrixCursor cursor = new MatrixCursor(projection);
      Object[] row = new Object[projection.length];
      for (int i = 0; i < projection.length; i++) {
        switch (projection[i]) {
          // Id 7 matches the "7" that the test appends to the content URI.
          case MediaStore.Images.Media._ID: row[i] = 7; break;
          case MediaStore.Images.Media.TITLE: row[i] = "IMG_0007"; break;
          case MediaStore.Images.Media.ORIENTATION: row[i] = 0; break;
          case MediaStore.Images.Media.MIME_TYPE: row[i] = "image/jpeg"; break;
          // DATA carries the path of the file the test wrote, so a reader of this column finds
          // real JPEG bytes.
          case MediaStore.Images.Media.DATA: row[i] = file.getPath(); break;
          default: row[i] = null;
        }
      }
      cursor.addRow(row);
      return cursor;
    }

    @Override
    public String getType(Uri uri) {
      return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }

  // A photo just taken with another camera app is offered for sharing
  @Test
  public void offerNewPhotoFromAnotherCamera() throws Exception {
    OtherDevice bob = new OtherDevice("Bob");
    String topic = FriendChat.with(bob);
    AppServices.run(DetectExternalImageIntentService.class);
    Context app = RuntimeEnvironment.getApplication();
    // The photo is written under the app's external files folder.
    NewPhotoProvider.file = new File(app.getExternalFilesDir(null), "IMG_0007.jpg");
    Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
    // A blank 64 by 48 bitmap compressed as JPEG at quality 90 gives the file real image data.
    try (FileOutputStream out = new FileOutputStream(NewPhotoProvider.file)) {
      photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    // Registering under MediaStore.AUTHORITY routes media store queries from the app's resolver to
    // NewPhotoProvider.
    Robolectric.setupContentProvider(NewPhotoProvider.class, MediaStore.AUTHORITY);
    Uri taken = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
    // Opening the picture's URI yields the written file, so the preview can decode it.
    shadowOf(app.getContentResolver()).registerInputStreamSupplier(taken, () -> {
      try {
        return new FileInputStream(NewPhotoProvider.file);
      } catch (FileNotFoundException e) {
        throw new IllegalStateException(e);
      }
    });
    // This change notice on the picture's URI is what the running detection service reacts to.
    app.getContentResolver().notifyChange(taken, null);
    // The main looper's clock is advanced six seconds, so work the service has posted with a delay
    // can run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    Background.until(() -> shadowOf(notifications).getAllNotifications().size() > 0);
    // Sending the first notification's intent acts as the user's tap.
    shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
    Background.until(() -> shadowOf((Application) app).peekNextStartedActivity() != null);
    SelectSharingChatGroupActivity offer = Robolectric.buildActivity(SelectSharingChatGroupActivity.class,
        shadowOf((Application) app).getNextStartedActivity()).setup().get();
    ImagePreviewActivity preview = Robolectric.buildActivity(ImagePreviewActivity.class,
        shadowOf(offer).getNextStartedActivity()).setup().get();
    // The picture loads asynchronously, so the test waits until it is drawn before sending.
    Background.until(() -> ((ImageView) preview.findViewById(R.id.pictureImageView)).getDrawable() != null);
    preview.findViewById(R.id.sendMessageBtn).performClick();
    // Sending from the preview opens the chat picker again, built from the preview's next started
    // intent.
    sendToBob(Robolectric.buildActivity(SelectSharingChatGroupActivity.class,
        shadowOf(preview).getNextStartedActivity()).setup().get());
    // Receiving a picture message on Bob's topic shows the photo arrived.
    bob.receive(topic, PictureMessage.class);
    bob.close();
  }
}
