package com.obtazo.future;

/**
 * A step of a future chain that continues with another future. An exception thrown from run
 * fails the next future in the chain instead of propagating.
 */
public interface FunctionWait<T, R> {
	IFuture<R> run(T result);
}
