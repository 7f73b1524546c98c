/*
 * Future-chain step that passes the ArticleReply it receives, with the board DTO and reply list
 * captured at construction, to ForumDaemon._lambda$createTextArticleReply$109 and returns the
 * result.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.Function;
import com.obtazo.nemo.forum.model.article.ArticleReply;
import com.obtazo.nemo.model.forum.ForumBoardDto;

import java.util.List;

final class CreateTextArticleReply implements Function {
  private final ForumBoardDto board;
  /**
   * Raw List kept by reference; the daemon sees its contents as of run time, not construction
   * time.
   */
  private final List replies;
  private CreateTextArticleReply(ForumBoardDto board, List replies){
    this.board = board;
    this.replies = replies;
  }
  private static Function create(ForumBoardDto board, List replies){
    return new CreateTextArticleReply(board, replies);
  }
  public static Function lambdaFactory$(ForumBoardDto board, List replies){
    return new CreateTextArticleReply(board, replies);
  }
  @Override
  public Object run(Object v) {
    return ForumDaemon._lambda$createTextArticleReply$109(board, replies, ((ArticleReply)v));
  }

}
