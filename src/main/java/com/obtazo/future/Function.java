/*
 * Single-method mapping from an input value to a result.
 */
package com.obtazo.future;

public interface Function<T, R> {
	R run(T result);
}
