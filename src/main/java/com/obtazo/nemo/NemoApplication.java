package com.obtazo.nemo;

import android.app.Application;
import android.content.Intent;

import com.obtazo.nemo.android.service.ChattingAndroidService;
import com.obtazo.nemo.android.service.DetectExternalImageIntentService;
import com.obtazo.nemo.theme.NemoResources;

/**
 * Start-up: gives the resource lookups their context, creates the app's managers and, with an
 * account, restarts the scheduled tasks and the chat connection, which live only in this process.
 */
public class NemoApplication extends Application {

  @Override
  public void onCreate() {
    super.onCreate();
    NemoResources.context = this;
    NemoManagers.init(this);
    // The app's folders on external storage (temp among them), each hidden from the media scanner.
    NemoManagers.nemoFileService.setupFoldersAndPlaceNoMediaFile();
    DetectExternalImageIntentService.initialize(this);
    if (NemoManagers.pref.isAccountExists()) {
      // the stickers saved on this device, else the bundled ones (sign-up loads them in finishRegistration)
      NemoManagers.stickerManager.loadStickerConfig();
      NemoManagers.scheduler.init(this, System.currentTimeMillis());
      startService(new Intent(this, ChattingAndroidService.class));
    }
  }
}
