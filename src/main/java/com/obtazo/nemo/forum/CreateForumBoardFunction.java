/*
 * Runs an instance step of ForumDaemon's createForumBoard flow on the ForumBoardDto a future
 * produces; unlike the static forwarders, it keeps a reference to the daemon.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.Function;
import com.obtazo.nemo.model.forum.ForumBoardDto;

final class CreateForumBoardFunction implements Function {

  private final ForumDaemon daemon;

  private CreateForumBoardFunction(ForumDaemon daemon) {
    this.daemon = daemon;
  }

  public static Function lambdaFactory$(ForumDaemon daemon) {
    return new CreateForumBoardFunction(daemon);
  }

  @Override
  public Object run(Object board) {
    return daemon._lambda$createForumBoard$94((ForumBoardDto) board);
  }
}
