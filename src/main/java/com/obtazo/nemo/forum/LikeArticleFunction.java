/*
 * Turns a Boolean from a future into ForumDaemon's likeArticle step for a captured article id and
 * user id.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.Function;

final class LikeArticleFunction implements Function {

  private final String articleId;
  /**
   * A primitive long, so never null, unlike the Boolean input, which can be null after the cast.
   */
  private final long userId;

  private LikeArticleFunction(String articleId, long userId) {
    this.articleId = articleId;
    this.userId = userId;
  }

  public static Function lambdaFactory$(String articleId, long userId) {
    return new LikeArticleFunction(articleId, userId);
  }

  @Override
  public Object run(Object liked) {
    return ForumDaemon._lambda$likeArticle$125(articleId, userId, (Boolean) liked);
  }
}
