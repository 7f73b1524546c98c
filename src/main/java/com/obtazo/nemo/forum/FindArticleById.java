/*
 * Stateless future-chain step, shared as one instance, that hands the ForumArticleDto it receives
 * to ForumDaemon._lambda$findArticleByIdAsync$116 and returns the result.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.Function;
import com.obtazo.nemo.model.forum.ForumArticleDto;

final class FindArticleById implements Function {
  private static final FindArticleById INSTANCE = new FindArticleById();
  private FindArticleById(){}
  public static Function lambdaFactory$() {
    return INSTANCE;
  }
  @Override
  public Object run(Object articleDto) {
    return ForumDaemon._lambda$findArticleByIdAsync$116(((ForumArticleDto)articleDto));
  }

}
