/*
 * Stateless future-chain step, shared as one instance, that maps a RemoteKeyPath to the value of
 * its toPublicUrl.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.Function;
import com.obtazo.nemo.storage.aws.RemoteKeyPath;

final class PublicUrlOfRemoteKeyPath implements Function {
  private static final PublicUrlOfRemoteKeyPath INSTANCE = new PublicUrlOfRemoteKeyPath();
  private PublicUrlOfRemoteKeyPath(){}
  public static Function lambdaFactory$() {
    return INSTANCE;
  }
  @Override
  public Object run(Object path) {
    return ((RemoteKeyPath)path).toPublicUrl();
  }

}
