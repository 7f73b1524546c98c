/*
 * Defers ForumDaemon's compressBitmapAsUri step for a captured Bitmap; nothing happens at
 * construction, and each call() passes the same bitmap.
 */
package com.obtazo.nemo.forum;

import android.graphics.Bitmap;

import java.util.concurrent.Callable;

final class CompressBitmapAsUriCallable implements Callable {

  private final Bitmap bitmap;

  private CompressBitmapAsUriCallable(Bitmap bitmap) {
    this.bitmap = bitmap;
  }

  public static Callable lambdaFactory$(Bitmap bitmap) {
    return new CompressBitmapAsUriCallable(bitmap);
  }

  /**
   * Exceptions thrown by the daemon step pass straight out of call() to whoever runs it.
   */
  @Override
  public Object call() throws Exception {
    return ForumDaemon._lambda$compressBitmapAsUri$130(bitmap);
  }
}
