/*
 * Captures a name, a description and a ForumArticleDto together with the daemon, then, once a
 * future yields a ForumBoardDto, calls an instance step on that daemon with all four. Because the
 * step is an instance method, the daemon reference must be kept; the other three values stay fixed
 * for the function's lifetime.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.Function;
import com.obtazo.nemo.model.forum.ForumArticleDto;
import com.obtazo.nemo.model.forum.ForumBoardDto;

final class ForumBoardArticleFunction implements Function {

  private final ForumDaemon daemon;

  private final String name;
  private final String description;
  private final ForumArticleDto article;

  private ForumBoardArticleFunction(
      ForumDaemon daemon, String name, String description, ForumArticleDto article) {
    this.daemon = daemon;
    this.name = name;
    this.description = description;
    this.article = article;
  }

  public static Function lambdaFactory$(
      ForumDaemon daemon, String name, String description, ForumArticleDto article) {
    return new ForumBoardArticleFunction(daemon, name, description, article);
  }

  @Override
  public Object run(Object board) {
    // Argument order must match the daemon method: name, description, article, then board.
    return daemon._lambda$null$105(name, description, article, (ForumBoardDto) board);
  }
}
