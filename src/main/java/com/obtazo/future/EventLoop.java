package com.obtazo.future;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The thread on which futures complete and callbacks are attached: the main Looper. Blocking
 * work goes to a pool of background threads.
 */
class EventLoop {
	private final ExecutorService asyncExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "future-async");
			thread.setDaemon(true);
			return thread;
		}
	});

	private Handler handler() {
		return new Handler(Looper.getMainLooper());
	}

	/**
	 * Runs task later on the loop thread, after the tasks already queued.
	 */
	public void add(Runnable task) {
		handler().post(task);
	}

	/**
	 * Runs task on a background thread.
	 */
	public void addAsync(Runnable task) {
		asyncExecutor.execute(task);
	}

	public void addDelayed(long milliseconds, Runnable task) {
		handler().postDelayed(task, milliseconds);
	}

	/**
	 * @throws IllegalStateException with message when not called on the loop thread
	 */
	public void enforceThread(String message) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException(message + ", called on " + Thread.currentThread().getName());
		}
	}
}
