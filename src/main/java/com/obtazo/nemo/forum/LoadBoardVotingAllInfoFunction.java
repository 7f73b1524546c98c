/*
 * Shared, stateless function passing a list of board ids to ForumDaemon's loadBoardVotingAllInfo
 * step and returning its result unchanged.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.Function;

import java.util.List;

final class LoadBoardVotingAllInfoFunction implements Function {

  private static final LoadBoardVotingAllInfoFunction instance =
      new LoadBoardVotingAllInfoFunction();

  private LoadBoardVotingAllInfoFunction() {}

  public static Function lambdaFactory$() {
    return instance;
  }

  @Override
  public Object run(Object boardIds) {
    return ForumDaemon._lambda$loadBoardVotingAllInfo$136((List) boardIds);
  }
}
