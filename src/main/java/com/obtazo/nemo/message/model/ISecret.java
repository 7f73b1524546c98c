/*
 * Contract for messages with a sealed, opened or expired state, an open action and a remaining
 * time to expiry in milliseconds.
 */
package com.obtazo.nemo.message.model;

public interface ISecret extends IDomainMessage {

	void open();

	boolean isAutoCountDown(String uid);

	long timeToExpireInMilli();

	boolean isState(State state);

	public static enum State {
		SEALED, OPENED, EXPIRED, 
	}
}
