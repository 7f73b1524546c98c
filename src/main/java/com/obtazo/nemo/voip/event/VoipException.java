/*
 * Unchecked base exception for voip failures, so callers need no throws clauses; the player and
 * recorder exceptions extend it.
 */
package com.obtazo.nemo.voip.event;

public class VoipException extends RuntimeException {
	private static final long serialVersionUID = 5144624154251794432L;

	public VoipException() {
	}

	public VoipException(String detailMessage) {
		super(detailMessage);
	}

	public VoipException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public VoipException(Throwable throwable) {
		super(throwable);
	}
}
