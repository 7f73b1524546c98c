/*
 * Binds an Article to a future Function so that, when a ForumBoardDto arrives, ForumDaemon
 * receives both and its return value becomes this step's result.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.Function;
import com.obtazo.nemo.forum.model.article.Article;
import com.obtazo.nemo.model.forum.ForumBoardDto;

final class ArticleBoardFunction implements Function {

  private final Article article;

  private ArticleBoardFunction(Article article) {
    this.article = article;
  }

  public static Function lambdaFactory$(Article article) {
    return new ArticleBoardFunction(article);
  }

  @Override
  public Object run(Object board) {
    // The cast throws ClassCastException if the future delivers anything other than a
    // ForumBoardDto.
    return ForumDaemon._lambda$null$97(article, (ForumBoardDto) board);
  }
}
