/*
 * Future-chain step that takes no real input and, using the storage key path and picture dimension
 * fixed when it was built, calls ForumDaemon._lambda$createAndUploadArticlePicture$91 and returns
 * its result.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.Function;
import com.obtazo.nemo.storage.aws.RemoteKeyPath;
import com.obtazo.nemo.util.Dimension;

final class CreateAndUploadArticlePicture implements Function {
  private final RemoteKeyPath path;
  private final Dimension dimension;

  private CreateAndUploadArticlePicture(RemoteKeyPath path, Dimension dimension){
    this.path = path;
    this.dimension = dimension;
  }
  private static Function create(RemoteKeyPath path, Dimension dimension) {
    return new CreateAndUploadArticlePicture(path, dimension);
  }
  public static Function lambdaFactory$(RemoteKeyPath path, Dimension dimension) {
    return new CreateAndUploadArticlePicture(path, dimension);
  }

  @Override
  public Object run(Object v) {
    // Casting to Void means the incoming value must be null for this to succeed.
    return ForumDaemon._lambda$createAndUploadArticlePicture$91(path, dimension, (Void) v);
  }

}
