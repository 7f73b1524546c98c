/*
 * Holds a long URL in a Callable; each call() hands that same captured URL to ForumDaemon's bitly
 * step and returns its result.
 */
package com.obtazo.nemo.forum;

import java.util.concurrent.Callable;

final class BitlyCallable implements Callable {

  private final String longUrl;

  private BitlyCallable(String longUrl) {
    this.longUrl = longUrl;
  }

  public static Callable lambdaFactory$(String longUrl) {
    return new BitlyCallable(longUrl);
  }

  @Override
  public Object call() throws Exception {
    return ForumDaemon._lambda$bitly$126(longUrl);
  }
}
