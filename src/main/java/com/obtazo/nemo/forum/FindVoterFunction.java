/*
 * Captures a voter id and, when run on a BoardVotingVoterDto, passes both to ForumDaemon's
 * findVoter step, returning that step's result.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.Function;
import com.obtazo.nemo.model.forum.vote.BoardVotingVoterDto;

final class FindVoterFunction implements Function {

  private final String voterId;

  private FindVoterFunction(String voterId) {
    this.voterId = voterId;
  }

  public static Function lambdaFactory$(String voterId) {
    return new FindVoterFunction(voterId);
  }

  @Override
  public Object run(Object dto) {
    return ForumDaemon._lambda$findVoter$137(voterId, (BoardVotingVoterDto) dto);
  }
}
