/*
 * Holds an Article and its IArticleBody until a ForumArticleDto arrives from a future, then passes
 * all three to ForumDaemon's updateArticleTitle step.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.Function;
import com.obtazo.nemo.forum.model.article.Article;
import com.obtazo.nemo.forum.model.article.IArticleBody;
import com.obtazo.nemo.model.forum.ForumArticleDto;

final class UpdateArticleTitleFunction implements Function {

  private final Article article;
  private final IArticleBody body;

  private UpdateArticleTitleFunction(Article article, IArticleBody body) {
    this.article = article;
    this.body = body;
  }

  public static Function lambdaFactory$(Article article, IArticleBody body) {
    return new UpdateArticleTitleFunction(article, body);
  }

  @Override
  public Object run(Object dto) {
    // The step is static, so no daemon reference is needed; the captured article and body are
    // reused unchanged each time run is called.
    return ForumDaemon._lambda$updateArticleTitle$96(article, body, (ForumArticleDto) dto);
  }
}
