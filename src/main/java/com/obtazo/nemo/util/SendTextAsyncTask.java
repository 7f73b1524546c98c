package com.obtazo.nemo.util;

import android.os.AsyncTask;

/**
 * Base of the tasks that send chat messages. execute() runs them on AsyncTask's serial executor,
 * one after another, so messages go out in the order they were sent.
 */
public abstract class SendTextAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

  public SendTextAsyncTask() {
    super();
  }
}
