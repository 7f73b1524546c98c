/*
 * Stateless FunctionWait that feeds a List into ForumDaemon's listSuggestedBoards step and returns
 * its IFuture, so a chain can wait on the follow-up work.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.FunctionWait;
import com.obtazo.future.IFuture;

import java.util.List;

final class ListSuggestedBoardsWait implements FunctionWait {

  private static final ListSuggestedBoardsWait instance = new ListSuggestedBoardsWait();

  private ListSuggestedBoardsWait() {}

  public static FunctionWait lambdaFactory$() {
    return instance;
  }

  @Override
  public IFuture run(Object list) {
    return ForumDaemon._lambda$listSuggestedBoards$131((List) list);
  }
}
