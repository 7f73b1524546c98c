/*
 * Future-chain step that hands the List of board DTOs it receives to the captured ForumDaemon's
 * convertToBoards and returns the converted result.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.Function;

import java.util.List;

final class ConvertBoardList implements Function {
  private final ForumDaemon daemon;
  private ConvertBoardList(ForumDaemon daemon){
    this.daemon = daemon;
  }
  private static Function create(ForumDaemon daemon){
    return new ConvertBoardList(daemon);
  }
  public static Function lambdaFactory$(ForumDaemon daemon){
    return new ConvertBoardList(daemon);
  }
  @Override public Object run(Object boardDtos) {
    // The input must be a List; other types throw ClassCastException.
    return daemon.convertToBoards(((List)boardDtos));
  }

}
