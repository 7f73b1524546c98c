/*
 * A task handle that can be waited on, asked for its result, or asked to cancel.
 */
package com.obtazo.nemo.util.crop;

import java.util.concurrent.ExecutionException;

public interface Cancelable<T> {
	void await() throws InterruptedException;	
	T get()  throws InterruptedException, ExecutionException;
	boolean requestCancel();
}
