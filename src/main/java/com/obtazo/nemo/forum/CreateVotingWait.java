/*
 * Carries a voting's name, description and category into ForumDaemon's createVoting step, adding
 * the String a preceding future yields as the fourth argument. Its run returns an IFuture, so the
 * chain continues with that asynchronous result instead of a direct value.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.FunctionWait;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.model.forum.BoardCategory;

final class CreateVotingWait implements FunctionWait {

  private final ForumDaemon daemon;

  private final String name;
  private final String description;
  private final BoardCategory category;

  private CreateVotingWait(
      ForumDaemon daemon, String name, String description, BoardCategory category) {
    this.daemon = daemon;
    this.name = name;
    this.description = description;
    this.category = category;
  }

  public static FunctionWait lambdaFactory$(
      ForumDaemon daemon, String name, String description, BoardCategory category) {
    return new CreateVotingWait(daemon, name, description, category);
  }

  @Override
  public IFuture run(Object value) {
    // A non-String input throws ClassCastException; null passes the cast.
    return daemon._lambda$createVoting$135(name, description, category, (String) value);
  }
}
