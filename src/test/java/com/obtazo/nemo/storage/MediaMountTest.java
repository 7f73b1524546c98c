package com.obtazo.nemo.storage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.obtazo.nemo.testing.Background;

import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaMountTest {

  /**
   * Hands the system's broadcast to the receivers the manifest declares for its action (the host
   * drops the receivers' data scheme, so its own matching would skip them).
   */
  private static void deliver(Intent intent) {
    Context app = RuntimeEnvironment.getApplication();
    int receivers = 0;
    for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
      if (w.intentFilter.hasAction(intent.getAction())) {
        w.broadcastReceiver.onReceive(app, intent);
        receivers++;
      }
    }
    assertEquals(1, receivers);
  }

  // The system's mount broadcasts reach the app's screens as its own event
  @Test
  public void mountAndUnmountBecomeAppEvents() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    final List<Object> events = new ArrayList<>();
    app.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        events.add(intent.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE"));
      }
    }, new IntentFilter(MediaMountEvent.ACTION_NAME));
    Uri card = Uri.parse("file:///storage/sdcard1");
    deliver(new Intent(Intent.ACTION_MEDIA_MOUNTED, card));
    deliver(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, card));
    Background.idleMainLooper();
    assertEquals(Arrays.asList(MediaMountEvent.MOUNT, MediaMountEvent.UNMOUNT), events);
  }
}
