/*
 * DialogFragment base that lazily makes a TaskThrottler and a FutureSession and releases both on
 * detach, so work started by the dialog does not outlive it.
 */
package com.obtazo.nemo;

import android.support.v4.app.DialogFragment;

import com.obtazo.future.FutureSession;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.util.MoreFutures;
import com.obtazo.nemo.util.TaskThrottler;

public abstract class BaseDialogFragment extends DialogFragment {
  
  private TaskThrottler taskThrottler;
  
  private FutureSession futureSession;

  @Override
  public void onDetach() {
    // Purged and dropped so a later attach starts a fresh session.
    if (futureSession != null) {
      futureSession.purge();
      futureSession = null;
    }
    if (taskThrottler != null) {
      taskThrottler.resetAll();
      taskThrottler = null;
    }
    super.onDetach();
  }

  protected final IFuture<Void> throttleOnce(String taskName, MoreFutures.Supplier<IFuture<?>> task) {
    // The throttler is made on first use; throttleReset does nothing before then.
    if (taskThrottler == null) {
      taskThrottler = new TaskThrottler();
    }
    return taskThrottler.once(taskName, task);
  }

  protected final void throttleReset(String taskName) {
    if (taskThrottler != null) {
      taskThrottler.reset(taskName);
    }
  }
  
  public <T> IFuture<T> addToSession(IFuture<T> future) {
    // The future is returned unchanged after being added to the session.
    if (futureSession == null) {
      futureSession = new FutureSession();
    }
    futureSession.add(future);
    return future;
  }
  
}
