/*
 * Signals that a board voting limit was hit; it has no fields, so its JSON holds only the type
 * name and the no-argument @JsonCreator rebuilds it.
 */
package com.obtazo.nemo.model;

import com.obtazo.nemo.rpc.LogAsWarn;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@LogAsWarn
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public final class BoardVotingLimitException extends DomainException {

  private static final long serialVersionUID = 94156083669420237L;

  @JsonCreator
  public BoardVotingLimitException() {
  }

  @Override
  public String getI18nKey() {
    return "board_voting_limit";
  }

}
