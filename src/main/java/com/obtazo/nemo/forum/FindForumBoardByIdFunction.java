/*
 * Stateless step that passes a List result to ForumDaemon's findForumBoardByIdAsync handler; one
 * shared instance serves every lambdaFactory$ call.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.Function;

import java.util.List;

final class FindForumBoardByIdFunction implements Function {

  private static final FindForumBoardByIdFunction instance = new FindForumBoardByIdFunction();

  private FindForumBoardByIdFunction() {}

  public static Function lambdaFactory$() {
    return instance;
  }

  @Override
  public Object run(Object list) {
    return ForumDaemon._lambda$findForumBoardByIdAsync$95((List) list);
  }
}
