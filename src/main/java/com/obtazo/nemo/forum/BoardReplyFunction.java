/*
 * Captures a board and a list, then every time it runs with an ArticleReply, hands all three to
 * ForumDaemon and returns that step's result.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.Function;
import com.obtazo.nemo.forum.model.article.ArticleReply;
import com.obtazo.nemo.model.forum.ForumBoardDto;

import java.util.List;

final class BoardReplyFunction implements Function {

  private final ForumBoardDto dto;
  /**
   * Raw List: the element type is not checked here.
   */
  private final List list;

  private BoardReplyFunction(ForumBoardDto dto, List list) {
    this.dto = dto;
    this.list = list;
  }

  public static Function lambdaFactory$(ForumBoardDto dto, List list) {
    return new BoardReplyFunction(dto, list);
  }

  @Override
  public Object run(Object reply) {
    return ForumDaemon._lambda$null$107(dto, list, (ArticleReply) reply);
  }
}
