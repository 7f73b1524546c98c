/*
 * Future-chain step bound to one ForumDaemon that converts an incoming List of board DTOs into
 * boards via convertToBoards.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.Function;

import java.util.List;

final class ConvertBoards implements Function {
  private final ForumDaemon daemon;
  private ConvertBoards(ForumDaemon daemon) {
    this.daemon = daemon;
  }
  private static Function create(ForumDaemon daemon){
    return new ConvertBoards(daemon);
  }
  public static Function lambdaFactory$(ForumDaemon daemon){
    return new ConvertBoards(daemon);
  }
  @Override public Object run(Object boardDtoList) {
    // The input must be a List, or the cast throws.
    return  daemon.convertToBoards((List)boardDtoList);
  }

}
