/*
 * Like TupleListFunction without the list: a captured name and the incoming Tuple are forwarded to
 * a static ForumDaemon step.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.Function;
import com.obtazo.util.Tuple;

final class TupleNameFunction implements Function {

  private final String name;

  private TupleNameFunction(String name) {
    this.name = name;
  }

  public static Function lambdaFactory$(String name) {
    return new TupleNameFunction(name);
  }

  @Override
  public Object run(Object tuple) {
    return ForumDaemon._lambda$null$103(name, (Tuple) tuple);
  }
}
