/*
 * FunctionWait step in board editing: it receives an icon URL string and forwards it, with the
 * board id, name, description and category captured at construction, to
 * ForumDaemon._lambda$editForumBoard$113, returning the IFuture so the chain waits on the edit.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.FunctionWait;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.model.forum.BoardCategory;

final class EditForumBoard implements FunctionWait {
  private final String boardId;
  private final String name;
  private final String description;
  private final BoardCategory category;
  
  private EditForumBoard(String boardId, String name, String description, BoardCategory category){
    this.boardId = boardId;
    this.name = name;
    this.description = description;
    this.category = category;
  }
  private static FunctionWait create(String boardId, String name, String description, BoardCategory category){
    return new EditForumBoard(boardId, name, description, category);
  }
  public static FunctionWait lambdaFactory$(String boardId, String name, String description, BoardCategory category){
    return new EditForumBoard(boardId, name, description, category);
  }

  @Override
  public IFuture run(Object iconUrl) {
    // The input is cast to String, so the prior step must yield the icon URL string or null.
    return  ForumDaemon._lambda$editForumBoard$113(boardId, name, description, category, ((String)iconUrl));
  }

}
