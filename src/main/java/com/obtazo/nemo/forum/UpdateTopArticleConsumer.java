/*
 * Runs ForumDaemon's updateTopArticle follow-up for a captured Article after a Void future
 * completes; as a Consumer it produces no value.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.Consumer;
import com.obtazo.nemo.forum.model.article.Article;

final class UpdateTopArticleConsumer implements Consumer {

  private final Article article;

  private UpdateTopArticleConsumer(Article article) {
    this.article = article;
  }

  public static Consumer lambdaFactory$(Article article) {
    return new UpdateTopArticleConsumer(article);
  }

  @Override
  public void run(Object v) {
    ForumDaemon._lambda$updateTopArticle$134(article, (Void) v);
  }
}
