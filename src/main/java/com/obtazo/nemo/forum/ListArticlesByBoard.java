/*
 * Future-chain step that passes the captured board id and the List of articles it receives to
 * ForumDaemon._lambda$listArticlesByBoard$119, returning the result.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.Function;

import java.util.List;

final class ListArticlesByBoard implements Function {
  private final String boardId;
  private ListArticlesByBoard(String boardId){
    this.boardId = boardId;
  }
  private static Function create(String boardId){
    return new ListArticlesByBoard(boardId);
  }
  public static Function lambdaFactory$(String boardId){
    return new ListArticlesByBoard(boardId);
  }
  @Override
  public Object run(Object articles) {
    // A non-List input fails with ClassCastException.
    return ForumDaemon._lambda$listArticlesByBoard$119(boardId, ((List)articles));
  }

}
