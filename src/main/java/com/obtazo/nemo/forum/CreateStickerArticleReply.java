/*
 * Stateless future-chain step, shared as a single instance, that hands the ArticleReply it
 * receives to ForumDaemon._lambda$createStickerArticleReply$110 and returns the result.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.Function;
import com.obtazo.nemo.forum.model.article.ArticleReply;

final class CreateStickerArticleReply implements Function {
  private static final CreateStickerArticleReply INSTANCE = new CreateStickerArticleReply();
  private CreateStickerArticleReply(){}
  public static Function lambdaFactory$() {
    return INSTANCE;
  }
  @Override public Object run(Object v) {
    return ForumDaemon._lambda$createStickerArticleReply$110(((ArticleReply)v));
  }
}
