/*
 * Single shared future-chain step that turns the RemoteKeyPath it receives into the value of its
 * toPublicUrl.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.Function;
import com.obtazo.nemo.storage.aws.RemoteKeyPath;

final class RemoteKeyPathPublicUrl implements Function {
  private static final RemoteKeyPathPublicUrl INSTANCE = new RemoteKeyPathPublicUrl();
  private RemoteKeyPathPublicUrl(){}
  public static Function lambdaFactory$() {
    return INSTANCE;
  }
  @Override public Object run(Object path) {
    return ((RemoteKeyPath)path).toPublicUrl();
  }

}
