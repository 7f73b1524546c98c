/*
 * Bridges an asynchronous call to its outcome. success maps the raw value through the ResultMapper
 * and passes it to onSuccess, while fail passes the exception to onFailure. Either one releases
 * waitComplete, and both run under the instance lock, so callbacks never overlap.
 */
package com.obtazo.nemo.client;

import com.obtazo.nemo.client.mapper.ResultMapper;

import java.util.concurrent.CountDownLatch;

public abstract class Invoker<T> {
	private final ResultMapper<T> mapper;
	private final CountDownLatch latch = new CountDownLatch(1);
	
	public Invoker(ResultMapper<T> mapper) {
		super();
		this.mapper = mapper;
	}
	
	public final void fail(Exception ex) {
		synchronized (this) {
			onFailure(ex);
		}
		latch.countDown();
	}

	public final void success(Object rawValue) {
		try {
			synchronized (this) {
				onSuccess(mapper.map(rawValue));
			}
		} finally {
			// Released in finally, so a mapper exception still wakes waiters before it propagates
			// to the caller of success.
			latch.countDown();
		}
	}

	public void waitComplete() throws InterruptedException{
		latch.await();
	}
	public abstract void onFailure(Exception ex);
	public abstract void onSuccess(T result);

}
