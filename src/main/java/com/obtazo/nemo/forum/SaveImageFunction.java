/*
 * Passes a File from a future to ForumDaemon's saveImage handler; because it has no fields, one
 * shared instance serves every caller.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.Function;

import java.io.File;

final class SaveImageFunction implements Function {

  private static final SaveImageFunction instance = new SaveImageFunction();

  private SaveImageFunction() {}

  public static Function lambdaFactory$() {
    return instance;
  }

  @Override
  public Object run(Object file) {
    return ForumDaemon._lambda$saveImage$133((File) file);
  }
}
