/*
 * Future-chain step that pairs the ArticleReply it receives with the article id fixed at
 * construction, passes both to ForumDaemon._lambda$createArticleReply$112 and returns the result.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.Function;
import com.obtazo.nemo.forum.model.article.ArticleReply;

final class ConvertArticleReply implements Function {
  private final String articleId;
  
  private ConvertArticleReply(String articleId){
    this.articleId = articleId;
  }
  private static Function create(String articleId){
    return new ConvertArticleReply(articleId);
  }
  public static Function lambdaFactory$(String articleId){
    return new ConvertArticleReply(articleId);
  }
  @Override
  public Object run(Object articleReply) {
    // A non-ArticleReply input throws ClassCastException before the daemon is reached.
    return ForumDaemon._lambda$createArticleReply$112(articleId, (ArticleReply)articleReply);
  }

}
