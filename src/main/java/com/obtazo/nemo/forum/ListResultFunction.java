/*
 * Same shape as ListItemsFunction but routed to a different ForumDaemon step: a captured List and
 * the incoming List result are forwarded together.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.Function;

import java.util.List;

final class ListResultFunction implements Function {

  private final List list;

  private ListResultFunction(List list) {
    this.list = list;
  }

  public static Function lambdaFactory$(List list) {
    return new ListResultFunction(list);
  }

  @Override
  public Object run(Object result) {
    return ForumDaemon._lambda$null$121(list, (List) result);
  }
}
