package com.obtazo.nemo.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Runs work off the main thread, as the app's tasks do, while the main looper keeps delivering the
 * callbacks that the work waits for.
 */
public final class Background {

  private static final ExecutorService executor = Executors.newCachedThreadPool();

  private Background() {
  }

  public static <T> T call(Callable<T> callable) throws Exception {
    Future<T> future = executor.submit(callable);
    long deadline = System.currentTimeMillis() + 30000;
    while (!future.isDone()) {
      if (System.currentTimeMillis() > deadline) {
        throw new AssertionError("timed out");
      }
      idleMainLooper();
      Thread.sleep(5);
    }
    idleMainLooper();
    return future.get(0, TimeUnit.MILLISECONDS);
  }

  /** Lets the main looper run until the condition holds, or fails after 30 seconds. */
  public static void until(Callable<Boolean> condition) throws Exception {
    long deadline = System.currentTimeMillis() + 30000;
    while (!condition.call()) {
      if (System.currentTimeMillis() > deadline) {
        throw new AssertionError("timed out");
      }
      idleMainLooper();
      Thread.sleep(5);
    }
  }

  public static void idleMainLooper() {
    shadowOf(Looper.getMainLooper()).idle();
  }
}
