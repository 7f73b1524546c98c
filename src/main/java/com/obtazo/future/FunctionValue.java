/*
 * Function that ignores its input and always returns the value fixed at construction.
 */
package com.obtazo.future;

public final class FunctionValue<R> implements Function<Object, R> {
	private final R r;
	
	public FunctionValue(final R r) {
		this.r = r;
	}

	@Override
	public R run(Object newValue) {
		return r;
	}
}
