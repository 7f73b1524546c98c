/*
 * Hands out retry delays from a fixed schedule through a synchronized cursor, and reset() starts
 * the schedule over from the first entry.
 */
package com.obtazo.nemo.android.service;

public class RetryConnectingIntervals {
	
	private final int[] intervals = {3, 5, 5, 10, 10, 20, 30};
	
	/**
	 * Once the cursor reaches intervals.length it stops advancing.
	 */
	private int index;
	
	/**
	 * @return
	 * 依次返回 3 5 5 10 10 20 30。再往后就每次返回30了
	 */
	public synchronized int next(){
		int i;
		if (index < intervals.length) {
			i = intervals[index++];
		} else {
			i = intervals[intervals.length - 1];
		}
		return i;
	}
	
	public synchronized void reset(){
		index = 0;
	}
}
