/*
 * FunctionWait step in reply listing: it receives a List of reply DTOs and forwards it, with the
 * board id, article id, sort key and page number captured at construction, to
 * ForumDaemon._lambda$listArticleRepliesByArticle$118, returning that IFuture.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.FunctionWait;
import com.obtazo.future.IFuture;

import java.util.List;

final class ListArticleRepliesByArticle implements FunctionWait {
  private final String boardId;
  private final String articleId;
  private final String sort;
  /**
   * Stored as a primitive int, so a page value is always present and is forwarded unchanged.
   */
  private final int page;
  
  private ListArticleRepliesByArticle(String boardId, String articleId, String sort, int page) {
    this.boardId = boardId;
    this.articleId = articleId;
    this.sort = sort;
    this.page = page;
  }
  private static FunctionWait create(String boardId, String articleId, String sort, int page){
    return new ListArticleRepliesByArticle(boardId, articleId, sort, page);
  }
  public static FunctionWait lambdaFactory$(String boardId, String articleId, String sort, int page){
    return new ListArticleRepliesByArticle(boardId, articleId, sort, page);
  }

  @Override
  public IFuture run(Object replyDtos) {
    // Input must be a List or null; other types throw.
    return ForumDaemon._lambda$listArticleRepliesByArticle$118(boardId, articleId, sort, page, ((List)replyDtos));
  }

}
