/*
 * Maps a BoardIdAndName to its id; it implements the util Function with apply(), not the future
 * Function with run() used by its neighbours.
 */
package com.obtazo.nemo.forum;

import com.obtazo.nemo.forum.model.board.BoardIdAndName;
import com.obtazo.util.Function;

final class BoardIdFunction implements Function {

  /**
   * Stateless, so a single shared instance serves every caller.
   */
  private static final BoardIdFunction instance = new BoardIdFunction();

  private BoardIdFunction() {}

  public static Function lambdaFactory$() {
    return instance;
  }

  @Override
  public Object apply(Object board) {
    return ((BoardIdAndName) board).getId();
  }
}
