/*
 * Tracks a heartbeat delay that starts at 30 seconds and doubles on every second accepted
 * increase, capped at 32 minutes; callers pass the time in milliseconds, and reset restores the
 * start state.
 */
package com.obtazo.nemo.android.service;

public class Backoff {

	private static final int MAX_DELAYED_SECS = 32 * 60;
	private int currentDelaySecs = 30;
	private int successCount = 0;
	private long lastIncreaseTime = -1;

	/**
	 * increase delay, return false if called again before the current delay has passed.
	 */
	public boolean increase(long now) {
		// A call made before the current delay has passed since the last accepted one changes
		// nothing.
		if (lastIncreaseTime != -1 && (now - lastIncreaseTime) < currentDelaySecs * 1000) {
			return false;
		} else {
			lastIncreaseTime = now;
		}

		// Doubling from 30 reaches 1920 exactly, so the delay stops at 32 minutes.
		if (currentDelaySecs >= MAX_DELAYED_SECS) {
			return true;
		} else {
			if (successCount == 1) {
				currentDelaySecs *= 2;
				successCount = 0;
			} else {
				successCount++;
			}
			return true;
		}
	}

	public long nextHearbeatDelay() {
		return currentDelaySecs * 1000;
	}

	public void reset() {
		currentDelaySecs = 30;
		lastIncreaseTime = -1;
		successCount = 0;
	}

	@Override
	public String toString() {
		return "Backoff [currentDelaySecs=" + currentDelaySecs + ", successCount=" + successCount
				+ ", lastIncreaseTime=" + lastIncreaseTime + "]";
	}

}
