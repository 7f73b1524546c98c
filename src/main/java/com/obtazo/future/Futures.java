package com.obtazo.future;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Entry points of the future chain, on the app's event loop (the main thread).
 */
public final class Futures {
	private static final FutureContext CONTEXT = new FutureContext(new EventLoop(), new ExceptionHandler());

	private Futures() {
	}

	/**
	 * Runs callable on a background thread; its result or exception completes the future.
	 */
	public static <T> IFuture<T> async(Callable<T> callable) {
		return CONTEXT.async(callable);
	}

	public static <T> Completer<T> createCompleter() {
		return CONTEXT.createCompleter();
	}

	/**
	 * @return a future that completes with null after milliseconds
	 */
	public static IFuture<Void> delayed(long milliseconds) {
		return CONTEXT.delayed(milliseconds);
	}

	public static <T> IFuture<T> error(Exception exception) {
		return CONTEXT.error(exception);
	}

	/**
	 * Runs task later on the event loop.
	 */
	public static void eventLoop(Runnable task) {
		CONTEXT.eventLoop(task);
	}

	public static <T> IFuture<T> value(T result) {
		return CONTEXT.value(result);
	}

	/**
	 * @see FutureContext#wait(IFuture...)
	 */
	public static IFuture<List<Object>> wait(IFuture... futures) {
		return CONTEXT.wait(futures);
	}
}
