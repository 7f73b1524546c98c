package com.obtazo.nemo.util;

import android.content.Context;
import android.os.AsyncTask;

import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.model.DomainException;

/**
 * Runs a server call off the UI thread. On the UI thread it then calls postExecuteSuccess, or one
 * of the postExecuteFail hooks (which by default show the error as a toast unless the task was
 * made not to), and after either one postExecute. A cancelled task calls none of them.
 */
public abstract class RpcAsyncTask<Params, Progress, Result> {

  private static final class Outcome<Result> {
    private final Result result;
    private final AsyncException asyncException;
    private final DomainException domainException;

    Outcome(Result result, AsyncException asyncException, DomainException domainException) {
      this.result = result;
      this.asyncException = asyncException;
      this.domainException = domainException;
    }
  }

  private final Context context;
  private final boolean showError;
  private AsyncTask<Params, Progress, Outcome<Result>> task;

  public RpcAsyncTask(Context context) {
    this(context, true);
  }

  /**
   * @param showError whether the default fail hooks show the error to the user
   */
  public RpcAsyncTask(Context context, boolean showError) {
    this.context = context;
    this.showError = showError;
  }

  protected abstract Result doInBackground(Params... params) throws AsyncException, DomainException;

  protected void onPreExecute() {
  }

  protected void postExecuteSuccess(Result result) {
  }

  protected void postExecuteFail(AsyncException e) {
    if (showError) {
      NemoUIs.showToast(context, e.getErrorMessageResId());
    }
  }

  protected void postExecuteFail(DomainException e) {
    if (showError) {
      NemoUIs.showToastFromI18nKey(context, e.getI18nKey(), e.getI18nValues());
    }
  }

  protected void postExecute() {
  }

  /**
   * Starts the call; a task runs once only. Tasks run side by side, so a slow call does not hold
   * up the others.
   */
  @SafeVarargs
  public final RpcAsyncTask<Params, Progress, Result> execute(Params... params) {
    if (task != null) {
      throw new IllegalStateException("the task has already been executed");
    }
    task = new AsyncTask<Params, Progress, Outcome<Result>>() {
      @Override
      protected void onPreExecute() {
        RpcAsyncTask.this.onPreExecute();
      }

      @Override
      protected Outcome<Result> doInBackground(Params... taskParams) {
        try {
          return new Outcome<Result>(RpcAsyncTask.this.doInBackground(taskParams), null, null);
        } catch (AsyncException e) {
          return new Outcome<Result>(null, e, null);
        } catch (DomainException e) {
          return new Outcome<Result>(null, null, e);
        }
      }

      @Override
      protected void onPostExecute(Outcome<Result> outcome) {
        if (outcome.asyncException != null) {
          postExecuteFail(outcome.asyncException);
        } else if (outcome.domainException != null) {
          postExecuteFail(outcome.domainException);
        } else {
          postExecuteSuccess(outcome.result);
        }
        postExecute();
      }
    };
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    return this;
  }

  /**
   * False when the task never started or has already finished.
   */
  public final boolean cancel(boolean mayInterruptIfRunning) {
    return task != null && task.cancel(mayInterruptIfRunning);
  }

  /**
   * Absent until the task is executed.
   */
  public final Optional<AsyncTask.Status> getStatus() {
    return task == null ? Optional.<AsyncTask.Status>absent() : Optional.of(task.getStatus());
  }
}
