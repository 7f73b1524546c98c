/* Stand-in for Play services' Task: an already finished result, or a failure without one. */
package com.google.android.gms.tasks;

public final class Task<T> {
  private final T result;

  public Task(T result) {
    this.result = result;
  }

  public boolean isSuccessful() {
    return result != null;
  }

  public T getResult() {
    if (result == null) {
      throw new IllegalStateException("Task failed");
    }
    return result;
  }
}
