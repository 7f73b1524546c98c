/*
 * Stateless com.obtazo.util.Function that maps a ForumBoardDto to its id, with one shared instance
 * handed out by lambdaFactory$.
 */
package com.obtazo.nemo.forum;

import com.obtazo.nemo.model.forum.ForumBoardDto;

final class BoardIdOf implements com.obtazo.util.Function {
  private static final BoardIdOf INSTANCE = new BoardIdOf();
  private BoardIdOf(){}
  public static com.obtazo.util.Function lambdaFactory$() {
    return INSTANCE;
  }
  
  @Override
  public Object apply(Object boardDto) {
    return ((ForumBoardDto)boardDto).getId();
  }

}
