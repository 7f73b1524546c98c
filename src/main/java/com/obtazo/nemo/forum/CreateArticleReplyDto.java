/*
 * Future-chain step that takes a ForumArticleReplyDto and calls the daemon's
 * _lambda$createArticleReply$111 with the board and article ids captured at construction,
 * returning whatever that call produces as a plain value.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.Function;
import com.obtazo.nemo.model.forum.ForumArticleReplyDto;

final class CreateArticleReplyDto implements Function {
  private final ForumDaemon daemon;
  /**
   * Board and article ids placing the reply; both go unchanged to the daemon on every run.
   */
  private final String boardId, articleId;
  
  private CreateArticleReplyDto(ForumDaemon daemon, String boardId, String articleId){
    this.daemon = daemon;
    this.boardId = boardId;
    this.articleId = articleId;
  }
  private static Function create(ForumDaemon daemon, String boardId, String articleId){
    return new CreateArticleReplyDto(daemon, boardId, articleId);
  }
  public static Function lambdaFactory$(ForumDaemon daemon, String boardId, String articleId){
    return new CreateArticleReplyDto(daemon, boardId, articleId);
  }
  @Override
  public Object run(Object articleReplyDto) {
    return daemon._lambda$createArticleReply$111(boardId, articleId, ((ForumArticleReplyDto)articleReplyDto));
  }

}
