/*
 * FunctionWait step in picture-reply creation that ignores its input and calls the daemon's
 * _lambda$createPictureArticleReply$108 with eight values captured at construction, covering
 * target ids, text, the storage key path, pictures and the board DTO, returning the resulting
 * IFuture.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.FunctionWait;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.model.forum.ForumBoardDto;
import com.obtazo.nemo.storage.aws.RemoteKeyPath;

import java.util.List;

final class CreatePictureArticleReply implements FunctionWait {
  private final ForumDaemon daemon;
  private final String boardId;
  private final String articleId;
  private final String title;
  private final String content;
  /**
   * Storage key path forwarded unchanged to the daemon alongside the pictures.
   */
  private final RemoteKeyPath path;
  /**
   * Raw List held by reference, not copied, so later changes by the caller reach the daemon.
   */
  private final List pictures;
  /**
   * Board DTO supplied alongside boardId; both are forwarded, so callers must keep them consistent
   * themselves.
   */
  private final ForumBoardDto board;
  private CreatePictureArticleReply(ForumDaemon daemon, String boardId, String articleId, String title, String content, RemoteKeyPath path, List pictures, ForumBoardDto board){
    this.daemon = daemon;
    this.boardId = boardId;
    this.articleId = articleId;
    this.title = title;
    this.content = content;
    this.path = path;
    this.pictures = pictures;
    this.board = board;
  }
  private static FunctionWait create(ForumDaemon daemon, String boardId, String articleId, String title, String content, RemoteKeyPath path, List pictures, ForumBoardDto board){
    return new CreatePictureArticleReply(daemon, boardId, articleId, title, content, path, pictures, board);
  }
  public static FunctionWait lambdaFactory$(ForumDaemon daemon, String boardId, String articleId, String title, String content, RemoteKeyPath path, List pictures, ForumBoardDto board){
    return new CreatePictureArticleReply(daemon, boardId, articleId, title, content, path, pictures, board);
  }
  @Override
  public IFuture run(Object v) {
    // Argument order must match the daemon method's parameters exactly; the final Void cast
    // succeeds only for null input.
    return daemon._lambda$createPictureArticleReply$108(boardId , articleId , title , content , path , pictures , board , ((Void)v));
  }

}
