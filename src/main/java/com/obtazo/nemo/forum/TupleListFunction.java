/*
 * Captures a name and a list, then, for each Tuple delivered by a future, passes all three to
 * ForumDaemon and returns that step's result as the new value.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.Function;
import com.obtazo.util.Tuple;

import java.util.List;

final class TupleListFunction implements Function {

  private final String name;
  private final List list;

  private TupleListFunction(String name, List list) {
    this.name = name;
    this.list = list;
  }

  public static Function lambdaFactory$(String name, List list) {
    return new TupleListFunction(name, list);
  }

  @Override
  public Object run(Object tuple) {
    return ForumDaemon._lambda$null$100(name, list, (Tuple) tuple);
  }
}
