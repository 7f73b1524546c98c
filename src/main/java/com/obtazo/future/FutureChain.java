/*
 * One link in a chain of asynchronous results. Attaching a continuation (map, flatMap, the error
 * and whenComplete variants) creates the next link and stores a callback here, and done() later
 * runs that callback, which computes a value and calls done() on the next link, so outcomes flow
 * down the chain. Each link accepts one attachment, made on the event loop thread, and it must be
 * made before done() runs, or the outcome is lost. skipAll() marks this link and every later link
 * so their callbacks never run.
 */
package com.obtazo.future;

class FutureChain<T> implements IFuture<T> {
	/**
	 * Receives either a result or an exception. A non-null exception means failure.
	 */
	private static interface OnDone<V> {
		void invoke(V result, Exception exception);
	}

	private final FutureContext futureContext;

	/**
	 * Guards onDone and nextFutureChain. Callbacks are always invoked after the lock is released.
	 */
	private final Object lock;

	/**
	 * Holds one of three sentinel instances (nothing attached, skipped, completed) or the attached
	 * continuation. States are told apart by identity only.
	 */
	private OnDone<T> onDone;

	/**
	 * The link created by the last attachment, which skipAll follows.
	 */
	private Skippable nextFutureChain;

	public FutureChain(FutureContext futureContext) {
		this.futureContext = futureContext;
		lock = new Object();
		synchronized (lock) {
			this.onDone = getNullOnDone();
			nextFutureChain = null;
		}
	}

	@Override
	public IFuture<Void> consume(final Consumer<? super T> func) {
		// Wraps func as a map that returns null, so the returned future completes with null or
		// carries the upstream exception.
		enforceThread("'then' attach Consumer must in event loop");
		return map(new Function<T, Void>() {
			@Override
			public Void run(T result) {
				func.run(result);
				return null;
			}
		});
	}

	@Override
	public <E extends Exception> IFuture<T> consumeError(final Class<E> exceptionClass, final Consumer<E> func) {
		enforceThread("'catchError' attach Consumer must in event loop");
		final FutureChain<T> nextChain = new FutureChain<T>(futureContext);
		setOnDoneOnce(new OnDone<T>() {
			@Override
			public void invoke(T result, Exception exception) {
				if(exception == null) {
					nextChain.done(result, exception);
				}
				else if(!exceptionClass.isAssignableFrom(exception.getClass())) {
					nextChain.done(result, exception);
				}
				else {
					try {
						// This cast holds because the branch above confirmed assignability.
						func.run((E)exception);
					}
					catch (Exception newEx) {
						nextChain.done(null, newEx);
						return;
					}
					// After the handler runs, the next link completes with a null result and no
					// error, so the failure counts as recovered.
					nextChain.done(null, null);
				}
			}
		}, nextChain);
		return nextChain;
	}

	@SuppressWarnings("unchecked")
	void done(T result, Exception exception) {
		OnDone<T> executing = null;
		// The state is read and replaced under the lock, but the callback runs afterwards, so it
		// may attach to or complete other links without holding this lock.
		synchronized (lock) {
			executing = onDone;
			// Every state except COMPLETED becomes COMPLETED. A second done() call therefore finds
			// COMPLETED and invokes only its no-op sentinel.
			if (onDone == getSkippedOnDone()) {
				onDone = getCompletedOnDone();
			}
			else if(onDone == getCompletedOnDone()) {
				// do nothing 
			}
			else if(onDone == getNullOnDone()) {
				onDone = getCompletedOnDone();
			}
			else {
				onDone = getCompletedOnDone();
			}
		}
		// With nothing attached, the result is dropped and only an exception is reported, as
		// uncaught. Any attach after this throws, because the state is now COMPLETED.
		if (executing == getNullOnDone()) {
			if(exception != null) {
				futureContext.getExceptionHandler().handleUncaught(exception);
			}
		}
		else {
			// For the SKIPPED and COMPLETED states, executing is a no-op sentinel, so nothing
			// runs.
			executing.invoke(result, exception);
		}
	}

	private void enforceThread(String message) {
		futureContext.getEventLoop().enforceThread(message);
	}

	@Override
	public <R> IFuture<R> flatMap(final FunctionWait<? super T, ? extends R> func) {
		enforceThread("'then' attach FunctionWait must in event loop");
		final FutureChain<R> nextChain = new FutureChain<R>(futureContext);
		setOnDoneOnce(new OnDone<T>() {
			@Override
			public void invoke(T result, Exception exception) {
				// A failure skips func entirely and passes straight to the next link.
				if(exception != null) {
					nextChain.done(null, exception);
				}
				else {
					chainFunctionWait(result, func, nextChain);
				}
			}
		}, nextChain);
		return nextChain;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <E extends Exception> IFuture<T> flatMapError(final Class<E> exceptionClass, final FunctionWait<E, ? extends T> func) {
		enforceThread("'catchError' attach FunctionWait must in event loop");
		final FutureChain<T> nextChain = new FutureChain<T>(futureContext);
		setOnDoneOnce(new OnDone<T>() {
			@Override
			public void invoke(T result, Exception exception) {
				// A success, or an exception that is not of exceptionClass, passes through
				// untouched, and only a matching exception reaches func's future.
				if(exception == null) {
					nextChain.done(result, exception);
				}
				else if(!exceptionClass.isAssignableFrom(exception.getClass())) {
					nextChain.done(result, exception);
				}
				else {
					chainFunctionWait((E)exception, func, nextChain);
				}
			}
		}, nextChain);
		return nextChain;
	}

	@Override
	public IFuture<T> flatMapWhenComplete(final FunctionWait<Void, ?> func) {
		enforceThread("'whenComplete' attach FunctionWait must in event loop");
		final FutureChain<T> nextChain = new FutureChain<T>(futureContext);
		setOnDoneOnce(new OnDone<T>() {
			@Override
			public void invoke(final T result, final Exception exception) {
				IFuture<?> next;
				try {
					// func runs after both success and failure, always with a null input.
					next = func.run(null);
				} catch (Exception newEx) {
					// If func throws while this link had already failed, the original exception is
					// reported as masked, and the new one continues down the chain.
					if(exception != null) {
						futureContext.getExceptionHandler().handleMasked(exception, newEx);
					}
					nextChain.done(null, newEx);
					return;
				}
				if(next == null) {
					// A null future is not routed into nextChain. The NullPointerException
					// propagates out of the callback and through done() to whoever completed this
					// link.
					throw new NullPointerException("FunctionWait return null future");
				}
				next
				.map(new Function<Object, Void>() {
					@Override
					public Void run(Object ignore) {
						// The original outcome is forwarded only after the future returned by func
						// succeeds.
						nextChain.done(result, exception);
						return null;
					}
				})
				.mapError(Exception.class, new Function<Exception, Void>() {
					@Override
					public Void run(Exception newEx) {
						if(exception != null) {
							futureContext.getExceptionHandler().handleMasked(exception, newEx);
						}
						nextChain.done(null, newEx);
						return null;
					}
				});
			}
		}, nextChain);
		return nextChain;
	}

	/**
	 * The three sentinels do nothing when invoked. Only their distinct identities matter to the
	 * state checks.
	 */
	private static final OnDone<Object> COMPLETED_ON_DONE = new OnDone<Object>(){
		@Override
		public void invoke(Object result, Exception exception) {
		}
	};
	
	@SuppressWarnings("unchecked")
	private OnDone<T> getCompletedOnDone() {
		return (OnDone<T>)COMPLETED_ON_DONE;
	}

	private static final OnDone<Object> NULL_ON_DONE = new OnDone<Object>(){
		@Override
		public void invoke(Object result, Exception exception) {
		}
	};

	@SuppressWarnings("unchecked")
	private OnDone<T> getNullOnDone() {
		return (OnDone<T>)NULL_ON_DONE;
	}

	private static final OnDone<Object> SKIPPED_ON_DONE = new OnDone<Object>(){
		@Override
		public void invoke(Object result, Exception exception) {
		}
	};
	
	@SuppressWarnings("unchecked")
	private OnDone<T> getSkippedOnDone() {
		return (OnDone<T>)SKIPPED_ON_DONE;
	}
	
	/**
	 * True only once done() has run. A link that is skipped but not yet done reports false.
	 */
	public boolean isCompleted() {
		synchronized (lock) {
			return onDone == getCompletedOnDone();
		}
	}
	
	@Override
	public <R> IFuture<R> map(final Function<? super T, ? extends R> func) {
		enforceThread("'then' attach Function must in event loop");
		final FutureChain<R> nextChain = new FutureChain<R>(futureContext);
		setOnDoneOnce(new OnDone<T>() {
			@Override
			public void invoke(T result, Exception exception) {
				if(exception != null) {
					nextChain.done(null, exception);
				}
				else {
					chainFunction(result, func, nextChain);
				}
			}
		}, nextChain);
		return nextChain;
	}

	/**
	 * If func throws, that exception becomes the next link's error. Otherwise its return value,
	 * possibly null, becomes the next link's result.
	 */
	private static <T, R> void chainFunction(T result, Function<? super T, ? extends R> func, FutureChain<R> nextChain) {
		R next;
		try {
			next = func.run(result);
		}
		catch (Exception e) {
			nextChain.done(null, e);
			return;
		}
		nextChain.done(next, null);
	}

	// forwards the outcome of the future returned by func to nextChain
	private static <T, R> void chainFunctionWait(T result, FunctionWait<? super T, ? extends R> func, final FutureChain<R> nextChain) {
		IFuture<? extends R> next;
		try {
			next = func.run(result);
		}
		catch (Exception e) {
			nextChain.done(null, e);
			return;
		}
		// As in flatMapWhenComplete, a null future throws out of the callback instead of failing
		// nextChain.
		if(next == null) {
			throw new NullPointerException("FunctionWait return null future");
		}
		next
		.map(new Function<R, Void>() {
			@Override
			public Void run(R value) {
				nextChain.done(value, null);
				return null;
			}
		})
		.mapError(Exception.class, new Function<Exception, Void>() {
			@Override
			public Void run(Exception newEx) {
				nextChain.done(null, newEx);
				return null;
			}
		});
	}

	@SuppressWarnings("unchecked")
	@Override
	public <E extends Exception> IFuture<T> mapError(final Class<E> exceptionClass, final Function<E, ? extends T> func) {
		enforceThread("'catchError' attach Function must in event loop");
		final FutureChain<T> nextChain = new FutureChain<T>(futureContext);
		setOnDoneOnce(new OnDone<T>() {
			@Override
			public void invoke(T result, Exception exception) {
				if(exception == null) {
					nextChain.done(result, exception);
				}
				else if(!exceptionClass.isAssignableFrom(exception.getClass())) {
					nextChain.done(result, exception);
				}
				else {
					// On a match, func turns the exception into a replacement value of type T, and
					// the chain continues as a success.
					chainFunction((E)exception, func, nextChain);
				}
			}
		}, nextChain);
		return nextChain;
	}

	@Override
	public IFuture<Void> run(final Runnable func) {
		enforceThread("'then' attach Runnable must in event loop");
		// Like consume, but func never sees the result.
		return map(new Function<T, Void>() {
			@Override
			public Void run(T result) {
				func.run();
				return null;
			}
		});
	}

	/**
	 * Attaches only in the nothing-attached state, and records next so skipAll can reach it. Each
	 * other state throws an IllegalStateException, and the throw happens after the lock has been
	 * released.
	 */
	private void setOnDoneOnce(OnDone<T> onDone, FutureChain<?> next) {
		boolean alreadySkipped = false;
		boolean alreadyCompleted = false;
		boolean alreadyAttached = false;
		synchronized (lock) {
			if(this.onDone == getSkippedOnDone()) {
				alreadySkipped = true;
				alreadyCompleted = false;
				alreadyAttached = false;
			}
			else if(this.onDone == getCompletedOnDone()) {
				alreadyCompleted = true;
				alreadySkipped = false;
				alreadyAttached = false;
			}
			else if (this.onDone == getNullOnDone()) {
				this.onDone = onDone;
				this.nextFutureChain = next;
				alreadySkipped = false;
				alreadyCompleted = false;
				alreadyAttached = false;
			}
			else {
				alreadyAttached = true;
				alreadySkipped = false;
				alreadyCompleted = false;
			}
		}
		if(alreadyCompleted) {
			throw new IllegalStateException("not allow attach to completed future");
		}
		if(alreadySkipped) {
			throw new IllegalStateException("not allow attach to skipped future");
		}
		if(alreadyAttached) {
			throw new IllegalStateException("future only allow attach once");
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void skipAll() {
		Skippable next;
		synchronized (lock) {
			// The next link is detached before the state is checked, so links downstream are
			// skipped even when this one has already completed.
			next = nextFutureChain;
			nextFutureChain = null;
			if(onDone == getSkippedOnDone()) {
				// do nothing 
			}
			else if(onDone == getCompletedOnDone()) {
				// do nothing
				// Completed already, let it go...
			}
			else if(onDone == getNullOnDone()) {
				// A skipped link that is later done moves to COMPLETED without running its
				// continuation. For example, after a.map(f).skipAll() and then a.done(x, null), f
				// never runs.
				onDone = getSkippedOnDone();
			}
			else { 
				onDone = getSkippedOnDone();
			}
		}
		if(next != null) {
			// Recurses down the chain outside the lock, one link at a time.
			next.skipAll();
		}
	}

	@Override
	public IFuture<T> whenComplete(final Runnable func) {
		// func runs after both success and failure. If it does not throw, the original result or
		// exception is forwarded unchanged.
		enforceThread("'whenComplete' attach Runnable must in event loop");
		final FutureChain<T> nextChain = new FutureChain<T>(futureContext);
		setOnDoneOnce(new OnDone<T>() {
			@Override
			public void invoke(T result, Exception exception) {
				try {
					func.run();
				}
				catch (Exception newEx) {
					if(exception != null) {
						futureContext.getExceptionHandler().handleMasked(exception, newEx);
					}
					nextChain.done(null, newEx);
					return;
				}
				nextChain.done(result, exception);
			}
		}, nextChain);
		return nextChain;
	}
}
