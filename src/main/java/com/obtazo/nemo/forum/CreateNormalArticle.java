/*
 * FunctionWait step in normal-article creation: it receives a NormalArticle and passes it, with
 * the captured board id, title, content and tag list, to the daemon's
 * _lambda$createNormalArticle$101, returning the IFuture from that call.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.FunctionWait;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.forum.model.article.NormalArticle;

import java.util.List;

final class CreateNormalArticle implements FunctionWait {
  private final ForumDaemon daemon;
  private final String boardId;
  private final String title;
  private final String content;
  /**
   * The List reference is stored as given, so changes the caller makes before run executes are
   * visible to the daemon.
   */
  private final List tags;
  private CreateNormalArticle(ForumDaemon daemon, String boardId, String title, String content, List tags){
    this.daemon = daemon;
    this.boardId = boardId;
    this.title = title;
    this.content = content;
    this.tags = tags;
  }
  private static FunctionWait create(ForumDaemon daemon, String boardId, String title, String content, List tags){
    return new CreateNormalArticle(daemon, boardId, title, content, tags);
  }
  public static FunctionWait lambdaFactory$(ForumDaemon daemon, String boardId, String title, String content, List tags){
    return new CreateNormalArticle(daemon, boardId, title, content, tags);
  }
  @Override
  public IFuture run(Object v) {
    // The input must be a NormalArticle or null, else the cast throws.
    return daemon._lambda$createNormalArticle$101(boardId, title, content, tags, ((NormalArticle)v));
  }

}
