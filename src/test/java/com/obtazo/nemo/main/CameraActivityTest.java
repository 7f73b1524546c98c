/*
 * Two Robolectric tests of the in-app camera. In the first, the package manager reports a camera
 * and a camera with id 0 is registered. The chat with Bob opens the camera, the test fires the
 * surface callbacks and presses capture, and it writes a small JPEG where the preview screen reads
 * its image. After send, each result is passed back up by hand until Bob receives Alice's picture.
 * In the second, a video handed to a camera opened from home goes to a preview screen, whose OK
 * starts the chat picker for a result, and a cancelled picker leaves the preview open.
 */
package com.obtazo.nemo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.widget.ImageView;

import com.obtazo.nemo.CameraPreview;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.chat.ChattingActivity;
import com.obtazo.nemo.chat.ImagePreviewActivity;
import com.obtazo.nemo.chat.widget.MediaWidget;
import com.obtazo.nemo.message.model.PictureMessage;
import com.obtazo.nemo.share.SelectSharingChatGroupActivity;
import com.obtazo.nemo.share.SharableVideo;
import com.obtazo.nemo.testing.Background;
import com.obtazo.nemo.testing.FriendChat;
import com.obtazo.nemo.testing.OtherDevice;
import com.obtazo.nemo.testing.TestAccounts;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

  @Test
  public void takeAPhotoWithTheInAppCameraAndSendIt() throws Exception {
    try (OtherDevice bob = new OtherDevice("Bob")) {
      // A device with a back camera.
      shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
      ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
      String topic = FriendChat.with(bob);
      ChattingActivity chat = FriendChat.open(topic);
      // The camera action is found by its enum tag anywhere under the chat's decor view.
      chat.getWindow().getDecorView().findViewWithTag(MediaWidget.Action.CAMERA).performClick();
      Intent cameraIntent = shadowOf(chat).getNextStartedActivity();
      assertEquals(CameraActivity.class.getName(), cameraIntent.getComponent().getClassName());
      CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, cameraIntent).setup().get();
      // The system makes the preview's surface.
      ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf(FriendChat.find(camera, CameraPreview.class)).getFakeSurfaceHolder();
      // Every callback registered on the preview's surface holder is told the surface exists
      // before capture is pressed.
      for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
        callback.surfaceCreated(surface);
      }
      camera.findViewById(R.id.captureBtn).performClick();
      Background.until(() -> shadowOf(camera).peekNextStartedActivity() != null);
      // The preview intent's data is a file URI, and its path is where the captured picture is
      // expected.
      Intent previewIntent = shadowOf(camera).getNextStartedActivity();
      // The camera hardware's picture: the stand-in camera hands over no bytes.
      Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
      photo.eraseColor(Color.RED);
      try (OutputStream out = new FileOutputStream(previewIntent.getData().getPath())) {
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
      }
      ImagePreviewActivity preview = Robolectric.buildActivity(ImagePreviewActivity.class, previewIntent).setup().get();
      // The preview's image loads asynchronously, and send is pressed only after a drawable is
      // set.
      Background.until(() -> ((ImageView) preview.findViewById(R.id.pictureImageView)).getDrawable() != null);
      preview.findViewById(R.id.sendMessageBtn).performClick();
      // Each screen here was built separately, so the results are relayed in reverse order: the
      // preview's result goes to the camera, and the camera's result goes to the chat.
      shadowOf(camera).receiveResult(previewIntent, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
      shadowOf(chat).receiveResult(cameraIntent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
      assertEquals(NemoManagers.pref.getUid(), bob.receive(topic, PictureMessage.class).getSenderId());
    }
  }

  // A video taken with the home camera: OK in its preview opens the chat picker, and backing out
  // of the picker returns to the preview.
  @Test
  public void videoFromTheHomeCameraGoesToTheChatPicker() throws Exception {
    TestAccounts.signUp("Alice");
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    CameraActivity camera = Robolectric.buildActivity(CameraActivity.class,
        CameraActivity.createIntentFromMain(RuntimeEnvironment.getApplication())).setup().get();
    // The video result is handed to the camera directly, without recording, and should start the
    // video preview.
    camera.onVideoTaken(new SharableVideo(Uri.parse("file:///video.mp4"), true, 3000, IAnalyticsService.CameraFacing.rear));
    VideoPreviewActivity preview = Robolectric.buildActivity(VideoPreviewActivity.class,
        shadowOf(camera).getNextStartedActivity()).setup().get();
    preview.findViewById(R.id.okBtn).performClick();
    // OK must start the picker with startActivityForResult. A plain start would not show up in
    // this queue.
    Intent picker = shadowOf(preview).getNextStartedActivityForResult().intent;
    assertEquals(SelectSharingChatGroupActivity.class.getName(), picker.getComponent().getClassName());
    // The preview stays open both while the picker runs and after the picker is cancelled.
    assertFalse(preview.isFinishing());
    shadowOf(preview).receiveResult(picker, Activity.RESULT_CANCELED, null);
    assertFalse(preview.isFinishing());
  }
}
