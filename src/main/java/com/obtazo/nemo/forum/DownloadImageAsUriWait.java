/*
 * Takes the Bitmap a previous future produced, hands it to the daemon's downloadImageAsUri step
 * and returns that step's IFuture so the chain waits on it.
 */
package com.obtazo.nemo.forum;

import android.graphics.Bitmap;

import com.obtazo.future.FunctionWait;
import com.obtazo.future.IFuture;

final class DownloadImageAsUriWait implements FunctionWait {

  private final ForumDaemon daemon;

  private DownloadImageAsUriWait(ForumDaemon daemon) {
    this.daemon = daemon;
  }

  public static FunctionWait lambdaFactory$(ForumDaemon daemon) {
    return new DownloadImageAsUriWait(daemon);
  }

  @Override
  public IFuture run(Object bitmap) {
    return daemon._lambda$downloadImageAsUri$129((Bitmap) bitmap);
  }
}
