/*
 * Future-chain step that ignores its input and calls
 * ForumDaemon._lambda$createAndUploadBoardIcon$92 with the remote key path captured at
 * construction.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.Function;
import com.obtazo.nemo.storage.aws.RemoteKeyPath;

final class CreateAndUploadBoardIcon implements Function {
  private final RemoteKeyPath path;
  private CreateAndUploadBoardIcon(RemoteKeyPath path){
    this.path = path;
  }
  private static Function create(RemoteKeyPath path){
    return new CreateAndUploadBoardIcon(path);
  }
  public static Function lambdaFactory$(RemoteKeyPath path){
    return new CreateAndUploadBoardIcon(path);
  }

  @Override public Object run(Object v) {
    // A Void cast succeeds only for null, so the prior step must yield null.
    return ForumDaemon._lambda$createAndUploadBoardIcon$92(path, (Void) v);
  }
}
