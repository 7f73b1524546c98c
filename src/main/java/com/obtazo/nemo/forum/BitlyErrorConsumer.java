/*
 * Routes an error from the bitly step to ForumDaemon; it holds no state, so every lambdaFactory$
 * call returns one shared instance.
 */
package com.obtazo.nemo.forum;

import com.obtazo.future.Consumer;

final class BitlyErrorConsumer implements Consumer {

  private static final BitlyErrorConsumer instance = new BitlyErrorConsumer();

  private BitlyErrorConsumer() {}

  public static Consumer lambdaFactory$() {
    return instance;
  }

  @Override
  public void run(Object e) {
    // The cast fails if the delivered value is not an Exception.
    ForumDaemon._lambda$bitly$127((Exception) e);
  }
}
