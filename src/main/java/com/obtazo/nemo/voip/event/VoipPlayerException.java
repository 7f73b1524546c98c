/*
 * Audio player failure, wrapped by createPlayerFail in an AUDIO_PLAYER_FAIL event; the
 * constructors only pass through to VoipException.
 */
package com.obtazo.nemo.voip.event;

public class VoipPlayerException extends VoipException {
	private static final long serialVersionUID = -567949126804481287L;

	public VoipPlayerException() {
	}

	public VoipPlayerException(String detailMessage) {
		super(detailMessage);
	}

	public VoipPlayerException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public VoipPlayerException(Throwable throwable) {
		super(throwable);
	}
}
