/*
 * Future-chain step that pairs the captured board id with an incoming ForumBoardDto and calls
 * ForumDaemon._lambda$editForumBoardWithoutIcon$115, returning its result.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.Function;
import com.obtazo.nemo.model.forum.ForumBoardDto;

final class EditForumBoardWithoutIcon implements Function {
  private final String boardId;
  private EditForumBoardWithoutIcon(String boardId){
    this.boardId = boardId;
  }
  private static Function create(String boardId){
    return new EditForumBoardWithoutIcon(boardId);
  }
  public static Function lambdaFactory$(String boardId){
    return new EditForumBoardWithoutIcon(boardId);
  }
  @Override
  public Object run(Object input) {
    // The input must be a ForumBoardDto or null, else the cast throws.
    return ForumDaemon._lambda$editForumBoardWithoutIcon$115(boardId, ((ForumBoardDto)input));
  }

}
