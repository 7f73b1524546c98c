package com.obtazo.future;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the futures started by one screen, so that all of them can be skipped when it goes away.
 */
public class FutureSession {
	private final List<IFuture<?>> futures = new ArrayList<IFuture<?>>();

	public synchronized void add(IFuture<?> future) {
		futures.add(future);
	}

	/**
	 * Skips every future added so far and forgets them.
	 */
	public void purge() {
		List<IFuture<?>> skipping;
		synchronized (this) {
			skipping = new ArrayList<IFuture<?>>(futures);
			futures.clear();
		}
		for (IFuture<?> future : skipping) {
			future.skipAll();
		}
	}
}
