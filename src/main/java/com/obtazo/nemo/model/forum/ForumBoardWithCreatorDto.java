/*
 * Pairs a board with the account that created it, so both travel together as one transfer object.
 * equals and hashCode combine the two parts null-safely, while toString prints only their
 * identifiers.
 */
package com.obtazo.nemo.model.forum;

import com.obtazo.nemo.model.account.AccountDto;
import com.obtazo.nemo.rpc.IDataTransferObject;

public class ForumBoardWithCreatorDto implements IDataTransferObject {

  private final ForumBoardDto board;
  private final AccountDto creator;

  public ForumBoardWithCreatorDto(ForumBoardDto board, AccountDto creator) {
    this.board = board;
    this.creator = creator;
  }

  public ForumBoardDto getBoard() {
    return board;
  }

  public AccountDto getCreator() {
    return creator;
  }

  @Override
  public String toString() {
    // Requires both board and creator to be non-null, since it calls getId and getUsername on them
    // rather than printing the nested objects.
    return "ForumBoardWithCreatorDto{" +
      "board=" + board.getId() +
      ", creator=" + creator.getUsername() +
      '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ForumBoardWithCreatorDto that = (ForumBoardWithCreatorDto) o;

    if (board != null ? !board.equals(that.board) : that.board != null) return false;
    if (creator != null ? !creator.equals(that.creator) : that.creator != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = board != null ? board.hashCode() : 0;
    result = 31 * result + (creator != null ? creator.hashCode() : 0);
    return result;
  }
}
