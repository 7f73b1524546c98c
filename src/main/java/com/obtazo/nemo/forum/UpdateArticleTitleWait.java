/*
 * Feeds an Article into the instance step of ForumDaemon's updateArticleTitle flow and returns its
 * IFuture, which the chain waits on before continuing.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.FunctionWait;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.forum.model.article.Article;

final class UpdateArticleTitleWait implements FunctionWait {

  private final ForumDaemon daemon;

  private UpdateArticleTitleWait(ForumDaemon daemon) {
    this.daemon = daemon;
  }

  public static FunctionWait lambdaFactory$(ForumDaemon daemon) {
    return new UpdateArticleTitleWait(daemon);
  }

  @Override
  public IFuture run(Object article) {
    return daemon._lambda$updateArticleTitle$98((Article) article);
  }
}
