/*
 * Future-chain step that takes a Boolean from the prior step and calls
 * ForumDaemon._lambda$likeArticle$124 with the board id, article id, user id and analytics source
 * captured at construction, returning the result.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.Function;
import com.obtazo.nemo.analytics.IAnalyticsService;

final class LikeArticle implements Function {
  private final String boardId;
  private final String articleId;
  private final String userId;
  /**
   * Analytics source of the like, taken from IAnalyticsService.LikeArticleFrom and passed through
   * untouched.
   */
  private final IAnalyticsService.LikeArticleFrom from;
  
  private LikeArticle(String boardId, String articleId, String userId, IAnalyticsService.LikeArticleFrom from){
    this.boardId = boardId;
    this.articleId = articleId;
    this.userId = userId;
    this.from = from;
  }
  private static Function create(String boardId, String articleId, String userId, IAnalyticsService.LikeArticleFrom from){
    return new LikeArticle(boardId, articleId, userId, from);
  }
  public static Function lambdaFactory$(String boardId, String articleId, String userId, IAnalyticsService.LikeArticleFrom from){
    return new LikeArticle(boardId, articleId, userId, from);
  }

  @Override public Object run(Object v) {
    // A non-Boolean input throws ClassCastException before the daemon call.
    return ForumDaemon._lambda$likeArticle$124(boardId, articleId ,userId , from ,((Boolean)v));
  }
}
