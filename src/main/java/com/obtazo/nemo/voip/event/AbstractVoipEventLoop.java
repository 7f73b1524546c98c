/*
 * Base for event consumers that run every offered event and every extra task on one scheduled
 * thread, so processEvent and those tasks never overlap. offer, trySubmitTask and tryRepeatTask
 * only queue work and return false once destroy has shut the executor.
 */
package com.obtazo.nemo.voip.event;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class AbstractVoipEventLoop implements EventSink<VoipEvent> {
	
	private final ScheduledExecutorService executor;
	
	public AbstractVoipEventLoop() {
		executor = Executors.newSingleThreadScheduledExecutor();
	}
	
	protected abstract void processEvent(VoipEvent event);

	public void destroy() {
		// Interrupts a running task and drops queued work and repeating schedules; the 1 ms wait
		// below barely gives the thread time to stop.
		executor.shutdownNow();
		
		try {
			executor.awaitTermination(1, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}

	}
	
	@Override
	public boolean offer(final VoipEvent event) {
		boolean submitted = false;
		try {
			executor.submit(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					processEvent(event);
					return null;
				}
			});
			submitted = true;
		} catch (RejectedExecutionException e) {
			// executor already shut down, report as not submitted
		}
		return submitted;
	}
	
	/**
	 * The first run is immediate, then one follows every interval ms. interval must be positive,
	 * or scheduleAtFixedRate throws an uncaught IllegalArgumentException; a run that throws
	 * cancels the later runs.
	 */
	public boolean tryRepeatTask(Runnable task, long interval) {
		boolean submitted = false;
		try {
			executor.scheduleAtFixedRate(task, 0, interval, TimeUnit.MILLISECONDS);
			submitted = true;
		} catch (RejectedExecutionException e) {
			// executor already shut down, report as not submitted
		}
		
		return submitted;
	}
	
	public boolean trySubmitTask(final Runnable task) {
		boolean submitted = false;
		try {
			executor.submit(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					task.run();
					return null;
				}
			});
			submitted = true;
		} catch (RejectedExecutionException e) {
			// executor already shut down, report as not submitted
		}
		return submitted;
	}
}
