/*
 * Future-chain step that passes the ForumBoardDto it receives and the board id captured at
 * construction to ForumDaemon._lambda$editForumBoard$114, returning the result.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.Function;
import com.obtazo.nemo.model.forum.ForumBoardDto;

final class EditForumBoardWithDto implements Function {
  private final String boardId;
  private EditForumBoardWithDto(String boardId){
    this.boardId = boardId;
  }
  private static Function create(String boardId){
    return new EditForumBoardWithDto(boardId);
  }
  public static Function lambdaFactory$(String boardId){
    return new EditForumBoardWithDto(boardId);
  }
  @Override
  public Object run(Object boardDto) {
    // A non-ForumBoardDto input throws ClassCastException.
    return ForumDaemon._lambda$editForumBoard$114(boardId, ((ForumBoardDto)boardDto));
  }

}
