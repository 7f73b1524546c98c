/*
 * Stateless com.obtazo.util.Function whose apply hands each ForumBoard to
 * ForumDaemon._lambda$refreshFavoriteBoards$123 and returns the result.
 */
package com.obtazo.nemo.forum;

import com.obtazo.nemo.forum.model.board.ForumBoard;
import com.obtazo.util.Function;

final class RefreshFavoriteBoards implements Function {
  private static final RefreshFavoriteBoards INSTANCE = new RefreshFavoriteBoards();
  private RefreshFavoriteBoards(){}
  public static Function lambdaFactory$() {
    return INSTANCE;
  }  @Override public Object apply(Object board) {
    return ForumDaemon._lambda$refreshFavoriteBoards$123(((ForumBoard)board));
  }

}
