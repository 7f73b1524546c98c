/*
 * Adapts a ForumDaemon instance's convertToBoards to a future Function, so a List result in a
 * chain is converted on that daemon.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.Function;

import java.util.List;

final class ConvertToBoardsFunction implements Function {

  /**
   * The daemon stays referenced for as long as this function is alive.
   */
  private final ForumDaemon daemon;

  private ConvertToBoardsFunction(ForumDaemon daemon) {
    this.daemon = daemon;
  }

  public static Function lambdaFactory$(ForumDaemon daemon) {
    return new ConvertToBoardsFunction(daemon);
  }

  @Override
  public Object run(Object list) {
    return daemon.convertToBoards((List) list);
  }
}
