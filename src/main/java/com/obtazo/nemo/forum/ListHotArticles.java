/*
 * Stateless, single-instance future-chain step that hands the incoming List to
 * ForumDaemon._lambda$listHotArticles$120 as a plain value.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.Function;

import java.util.List;

final class ListHotArticles implements Function {
  private static final ListHotArticles INSTANCE = new ListHotArticles();
  private ListHotArticles(){}
  public static Function lambdaFactory$() {
    return INSTANCE;
  }
  @Override
  public Object run(Object content) {
    return ForumDaemon._lambda$listHotArticles$120(((List)content));
  }

}
