/*
 * FunctionWait step in voting-article creation: it receives a BoardVotingArticle and forwards it,
 * with the board id, title and content captured at construction, to the daemon's
 * _lambda$createBoardVotingArticle$104, returning that IFuture so the chain waits on it.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.FunctionWait;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.forum.model.article.BoardVotingArticle;

final class CreateBoardVotingArticle implements FunctionWait {
  private final ForumDaemon daemon;
  private final String boardId;
  private final String title;
  private final String content;
  private CreateBoardVotingArticle(ForumDaemon daemon, String boardId, String title, String content){
    this.daemon = daemon;
    this.boardId = boardId;
    this.title = title;
    this.content = content;
  }
  private static FunctionWait create(ForumDaemon daemon, String boardId, String title, String content){
    return new CreateBoardVotingArticle(daemon, boardId, title, content);
  }
  public static FunctionWait lambdaFactory$(ForumDaemon daemon, String boardId, String title, String content){
    return new CreateBoardVotingArticle(daemon, boardId, title, content);
  }
  @Override
  public IFuture run(Object article) {
    // Passing an object that is not a BoardVotingArticle throws ClassCastException before the
    // daemon is called.
    return daemon._lambda$createBoardVotingArticle$104(boardId, title, content, ((BoardVotingArticle)article));
  }

}
