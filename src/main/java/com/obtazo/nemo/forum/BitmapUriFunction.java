/*
 * Pairs a captured Bitmap with the Uri produced later in a future chain and passes both to
 * ForumDaemon, whose result becomes this step's value.
 */
package com.obtazo.nemo.forum;

import android.graphics.Bitmap;
import android.net.Uri;

import com.obtazo.future.Function;

final class BitmapUriFunction implements Function {

  private final Bitmap bitmap;

  private BitmapUriFunction(Bitmap bitmap) {
    this.bitmap = bitmap;
  }

  public static Function lambdaFactory$(Bitmap bitmap) {
    return new BitmapUriFunction(bitmap);
  }

  @Override
  public Object run(Object uri) {
    return ForumDaemon._lambda$null$128(bitmap, (Uri) uri);
  }
}
