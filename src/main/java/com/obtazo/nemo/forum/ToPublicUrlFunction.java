/*
 * Maps a RemoteKeyPath yielded by a future to its public URL by calling toPublicUrl(); it keeps no
 * state, so one instance is shared.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.Function;
import com.obtazo.nemo.storage.aws.RemoteKeyPath;

final class ToPublicUrlFunction implements Function {

  private static final ToPublicUrlFunction instance = new ToPublicUrlFunction();

  private ToPublicUrlFunction() {}

  public static Function lambdaFactory$() {
    return instance;
  }

  @Override
  public Object run(Object keyPath) {
    return ((RemoteKeyPath) keyPath).toPublicUrl();
  }
}
