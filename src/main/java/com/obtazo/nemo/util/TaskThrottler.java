package com.obtazo.nemo.util;

import com.obtazo.future.Function;
import com.obtazo.future.IFuture;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one run of each named task at a time: while a run is under way, asking again for the same
 * name gets that run's future instead of a new run. reset forgets a run, so the next ask starts a
 * new one. Used on the event loop thread only.
 */
public class TaskThrottler {

  private final Map<String, IFuture<Void>> running = new HashMap<String, IFuture<Void>>();
  private final Map<String, Object> tokens = new HashMap<String, Object>();

  public TaskThrottler() {
  }

  public IFuture<Void> once(final String taskName, MoreFutures.Supplier<IFuture<?>> task) {
    IFuture<Void> current = running.get(taskName);
    if (current != null) {
      return current;
    }
    final Object token = new Object();
    tokens.put(taskName, token);
    IFuture<Void> future = task.supply().map(new Function<Object, Void>() {
      @Override
      public Void run(Object result) {
        return null;
      }
    }).whenComplete(new Runnable() {
      @Override
      public void run() {
        if (tokens.get(taskName) == token) {
          tokens.remove(taskName);
          running.remove(taskName);
        }
      }
    });
    // A task that finished at once has already dropped its token, and is not kept.
    if (tokens.get(taskName) == token) {
      running.put(taskName, future);
    }
    return future;
  }

  public void reset(String taskName) {
    tokens.remove(taskName);
    running.remove(taskName);
  }

  public void resetAll() {
    tokens.clear();
    running.clear();
  }
}
