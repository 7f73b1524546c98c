/*
 * onCreate builds the overlay and its receiver once, registering the full-time actions that last
 * until onDestroy. Each start command then either hides the overlay or registers the
 * foreground-only actions and shows it. Hiding unregisters those foreground actions but keeps the
 * window, and START_NOT_STICKY keeps the system from restarting the service.
 */
package com.obtazo.nemo.cubiehead;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.view.WindowManager;

import com.obtazo.nemo.util.Logger;

/**
 * Keeps the floating quick chat (ChattingLite) in an overlay window. Each start shows it; the hide
 * action, or its close button, hides it again while the service keeps its window and receivers.
 */
public class CubieHeadService extends Service {

  public static final Logger debugLogger = Logger.getInstance(CubieHeadService.class);

  private static final String ACTION_HIDE = "com.obtazo.nemo.cubiehead.CubieHeadService.HIDE";

  private WindowManager windowManager;
  private ChattingLite chattingLite;
  private ChattingLiteReceiver receiver;

  /**
   * Sent through startService, so the hide runs in onStartCommand, creating the service first if
   * it is not running.
   */
  public static void hideChattingLite(Context context) {
    context.startService(new Intent(context, CubieHeadService.class).setAction(ACTION_HIDE));
  }

  @Override
  public void onCreate() {
    super.onCreate();
    windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    // The close callback reuses hide, so the close button and the hide action unregister the same
    // way.
    chattingLite = new ChattingLite(this, windowManager, () -> hide());
    receiver = new ChattingLiteReceiver(chattingLite);
    receiver.registerFulltimeAction(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent is treated as a show request.
    if (intent != null && ACTION_HIDE.equals(intent.getAction())) {
      hide();
    } else {
      receiver.registerForegroundOnlyAction(this);
      chattingLite.show();
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    receiver.unregisterForegroundOnlyAction(this);
    receiver.unregisterFulltimeAction(this);
    chattingLite.destroy(windowManager);
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Binding is not supported.
    return null;
  }

  private void hide() {
    // The overlay is hidden only if it is showing, but foreground-only actions are unregistered
    // either way.
    if (chattingLite.isVisible()) {
      chattingLite.hide(false);
    }
    receiver.unregisterForegroundOnlyAction(this);
  }
}
