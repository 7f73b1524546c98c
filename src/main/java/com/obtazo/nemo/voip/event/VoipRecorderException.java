/*
 * Audio recorder failure, wrapped by createRecorderFail in an AUDIO_RECORDER_FAIL event; the
 * constructors only pass through to VoipException.
 */
package com.obtazo.nemo.voip.event;

public class VoipRecorderException extends VoipException {
	private static final long serialVersionUID = 3984270866369645462L;

	public VoipRecorderException() {
	}

	public VoipRecorderException(String spec) {
		super(spec);
	}

	public VoipRecorderException(String spec, Throwable throwable) {
		super(spec, throwable);
	}

	public VoipRecorderException(Throwable throwable) {
		super(throwable);
	}
}
