/*
 * Gives the current server time in ms by subtracting a stored shift from the local clock. The
 * shift is refreshed from the home server on one background thread when none is stored or the last
 * server reading is over a minute old. Callers wait at most 3 s for that refresh and get null when
 * it yields no shift.
 */
package com.obtazo.nemo.voip.client;

import com.obtazo.nemo.client.home.HomeServerClient;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Server clock estimated from the local clock and the last known shift to the server time;
 * the shift is refreshed from the home server when missing or out of date.
 */

public final class PreciseServerClock {

	private static class TimeShift {

		private final long lastServerTime;
		private final long localClockShift;

		public TimeShift(long lastServerTime, long localClockShift) {
			this.lastServerTime = lastServerTime;
			this.localClockShift = localClockShift;
		}

		/**
		 * The result is local time minus the shift; e.g. a local clock of 1000500 with a shift of
		 * 500 gives a server time of 1000000.
		 */
		private long getAdjustedClock() {
			return System.currentTimeMillis() - localClockShift;
		}

		public boolean isOutOfDate() {
			// Stale once the estimated server time is more than 60000 ms past the server time last
			// received.
			return this.lastServerTime + 60000 < getAdjustedClock();
		}

	}

	private final HomeServerClient homeServerClient;
	/**
	 * A single thread, so refreshes run one after another rather than in parallel.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final AtomicReference<TimeShift> timeShiftRef = new AtomicReference<TimeShift>();

	public PreciseServerClock(HomeServerClient homeServerClient) {
		this.homeServerClient = homeServerClient;
	}

	public Long findCurrentTimeSync() {
		TimeShift timeShift = this.timeShiftRef.get();
		Long adjustedClock = null;
		if (timeShift == null || timeShift.isOutOfDate()) {
			Future<TimeShift> future = executor.submit(new Callable<TimeShift>() {
				@Override
				public TimeShift call() throws Exception {
					long startTime = System.currentTimeMillis();
					Long serverTime = homeServerClient.findServerTime();
					long endTime = System.currentTimeMillis();
					// A reply that took over 10 s is not used, and no shift is stored for it.
					boolean requestTooLong = endTime - startTime > 10000;
					TimeShift shift = null;
					if (serverTime != null && !requestTooLong) {
						// The shift is local time at receipt minus server time; e.g. local 1000500
						// and server 1000000 give 500.
						long localClockShift = System.currentTimeMillis() - serverTime;
						shift = new TimeShift(serverTime, localClockShift);
						PreciseServerClock.this.timeShiftRef.set(shift);
					}
					return shift;
				}
			});
			try {
				// On timeout the task keeps running and may still store a shift for later calls,
				// but this call returns null.
				TimeShift newTimeShift = future.get(3, TimeUnit.SECONDS);
				if (newTimeShift != null) {
					adjustedClock = newTimeShift.getAdjustedClock();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (ExecutionException e) {
			} catch (TimeoutException e) {
			}
		} else {
			adjustedClock = timeShift.getAdjustedClock();
		}
		return adjustedClock;
	}

}
