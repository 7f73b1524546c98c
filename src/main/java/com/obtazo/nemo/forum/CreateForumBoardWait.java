/*
 * Continues ForumDaemon's createForumBoard flow once a String value arrives: the board's name,
 * description and category are captured up front, and the incoming value is passed as the avatar
 * URL. As a FunctionWait it returns an IFuture, so the chain continues with that nested future
 * rather than a plain value.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.FunctionWait;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.model.forum.BoardCategory;

final class CreateForumBoardWait implements FunctionWait {

  private final ForumDaemon daemon;

  private final String name;
  private final String description;
  private final BoardCategory category;

  private CreateForumBoardWait(
      ForumDaemon daemon, String name, String description, BoardCategory category) {
    this.daemon = daemon;
    this.name = name;
    this.description = description;
    this.category = category;
  }

  public static FunctionWait lambdaFactory$(
      ForumDaemon daemon, String name, String description, BoardCategory category) {
    return new CreateForumBoardWait(daemon, name, description, category);
  }

  @Override
  public IFuture run(Object avatarUrl) {
    // Argument order is name, description, category, then the delivered string; a non-String input
    // throws ClassCastException.
    return daemon._lambda$createForumBoard$93(name, description, category, (String) avatarUrl);
  }
}
