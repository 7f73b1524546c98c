/*
 * Combines a captured List with the List a future produces by passing both to ForumDaemon; the
 * captured list comes first in the call.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.Function;

import java.util.List;

final class ListItemsFunction implements Function {

  private final List list;

  private ListItemsFunction(List list) {
    this.list = list;
  }

  public static Function lambdaFactory$(List list) {
    return new ListItemsFunction(list);
  }

  @Override
  public Object run(Object items) {
    return ForumDaemon._lambda$null$117(list, (List) items);
  }
}
