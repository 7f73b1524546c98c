/*
 * FunctionWait step in article creation: given a ForumArticleDto, it calls the daemon's
 * _lambda$createArticle$106 with the board id and title captured at construction and returns the
 * IFuture from that call, so the chain continues on that future rather than on a plain value.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.FunctionWait;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.model.forum.ForumArticleDto;

final class CreateArticle implements FunctionWait {
  private final ForumDaemon daemon;
  private final String boardId;
  private final String title;
  private CreateArticle(ForumDaemon daemon, String boardId, String title){
    this.daemon = daemon;
    this.boardId = boardId;
    this.title = title;
  }
  private static FunctionWait create(ForumDaemon daemon, String boardId, String title){
    return new CreateArticle(daemon, boardId, title);
  }
  public static FunctionWait lambdaFactory$(ForumDaemon daemon, String boardId, String title){
    return new CreateArticle(daemon, boardId, title);
  }
  @Override
  public IFuture run(Object articleDto) {
    // The input must be a ForumArticleDto or null; other types throw ClassCastException.
    return daemon._lambda$createArticle$106(boardId, title, ((ForumArticleDto)articleDto));
  }

}
