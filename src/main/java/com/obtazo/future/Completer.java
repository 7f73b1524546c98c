package com.obtazo.future;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The write side of a future: completes it once, with a value or an exception, from any thread.
 * The future's callbacks then run on the event loop.
 */
public class Completer<T> {
	private final FutureContext futureContext;

	private final FutureChain<T> future;

	private final AtomicBoolean complete = new AtomicBoolean();

	Completer(FutureContext futureContext) {
		this.futureContext = futureContext;
		this.future = new FutureChain<T>(futureContext);
	}

	public IFuture<T> getFuture() {
		return future;
	}

	/**
	 * @return true once complete or completeError has been called
	 */
	public boolean isComplete() {
		return complete.get();
	}

	public void complete(T result) {
		done(result, null);
	}

	public void completeError(Exception exception) {
		done(null, exception);
	}

	/**
	 * Only the first completion counts; a later one is reported to the exception handler.
	 */
	private void done(final T result, final Exception exception) {
		if (!complete.compareAndSet(false, true)) {
			futureContext.getExceptionHandler().handleUncaught(
					new IllegalStateException("future already completed", exception));
			return;
		}
		futureContext.eventLoop(new Runnable() {
			@Override
			public void run() {
				future.done(result, exception);
			}
		});
	}
}
