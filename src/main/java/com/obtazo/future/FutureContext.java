/*
 * Ties futures to an event loop and an exception handler, and creates their entry points. async,
 * delayed, value and error each return the future of a new Completer that is completed from a task
 * on the loop or completed at once. wait combines several futures into one list of results.
 */
package com.obtazo.future;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

final class FutureContext implements CompleterFactory {
	
	private final EventLoop eventLoop;
	
	private final ExceptionHandler exceptionHandler;

	public FutureContext(EventLoop eventLoop, ExceptionHandler exceptionHandler) {
		this.eventLoop = eventLoop;
		this.exceptionHandler = exceptionHandler;
	}
	
	/**
	 * Runs callable on the event loop through addAsync. A thrown exception completes the future
	 * with that error, and a normal return completes it with the value.
	 */
	public <R> IFuture<R> async(final Callable<R> callable) {
		final Completer<R> completer = createCompleter();
		eventLoop.addAsync(new Runnable() {
			@Override
			public void run() {
				R result;
				try {
					result = callable.call();
				}
				catch (Exception e) {
					completer.completeError(e);
					return;
				}
				completer.complete(result);
			}
		});
		return completer.getFuture();
	}

	@Override
	public <R> Completer<R> createCompleter() {
		return new Completer<R>(this);
	}

	public IFuture<Void> delayed(final long milliseconds) {
		final Completer<Void> completer = createCompleter();
		// Completes with null once the event loop runs the delayed task.
		eventLoop.addDelayed(milliseconds, new Runnable() {
			@Override
			public void run() {
				completer.complete(null);
			}
		});
		return completer.getFuture();
	}
	
	/**
	 * Passes the incoming value through after a pause. For example, applying delayedFunction(500)
	 * to "x" gives a future that completes with "x" after 500 ms, by mapping delayed(500) through
	 * FunctionValue.
	 */
	public <R> FunctionWait<R, R> delayedFunction(final long milliseconds) {
		return new FunctionWait<R, R>() {
			@Override
			public IFuture<R> run(R result) {
				return delayed(milliseconds)
						.map(new FunctionValue<R>(result));
			}
		};
	}
	public <R> IFuture<R> error(final Exception exception) {
		Completer<R> completer = createCompleter();
		completer.completeError(exception);
		return completer.getFuture();
	}
	
	public void eventLoop(Runnable task) {
		eventLoop.add(task);
	}
	
	public EventLoop getEventLoop() {
		return eventLoop;
	}
	
	public ExceptionHandler getExceptionHandler() {
		return exceptionHandler;
	}
	
	public <R> IFuture<R> value(final R result) {
		Completer<R> completer = createCompleter();
		completer.complete(result);
		return completer.getFuture();
	}

	/**
	 * Completes with all results in argument order once every future succeeds, or with the first
	 * error. With an empty array, nothing ever completes the returned future.
	 */
	public IFuture<List<Object>> wait(IFuture... futures) {
		Completer<List<Object>> completer = createCompleter();
		final ArrayList<Object> results = new ArrayList<Object>(futures.length);
		// the completer itself marks a slot whose future has not finished yet
		for (IFuture future : futures) {
			results.add(completer);
		}
		for (int i = 0; i < futures.length; i++) {
			final int index = i;
			futures[i]
			.map(new Function<Object, Void>() {
				@SuppressWarnings("unchecked")
				@Override
				public Void run(Object input) {
					// Once the completer is complete, after the first error or after the list
					// filled, later callbacks change nothing.
					if(!completer.isComplete()) {
						results.set(index, input);
						// Each success rescans every slot. For example, with three futures and
						// only the second finished, the slots are [completer, v2, completer], so
						// the list is not yet done.
						boolean allDone = true;
						for (Object result : results) {
							allDone &= (result != completer);
						}
						if(allDone) {
							completer.complete(results);
						}
					}
					return null;
				}})
			.mapError(Exception.class, new Function<Exception, Object>() {
				@SuppressWarnings("unchecked")
				@Override
				public Object run(Exception input) {
					if(!completer.isComplete()) {
						// The first failure fails the combined future. Results that already
						// arrived are discarded.
						completer.completeError(input);
					}
					return null;
				}});
		}
		return completer.getFuture();
	}

}
