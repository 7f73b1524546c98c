/*
 * Event carrying an exception. The two factories build an AUDIO_PLAYER_FAIL or AUDIO_RECORDER_FAIL
 * event holding a new exception whose message appends the cause.
 */
package com.obtazo.nemo.voip.event;

public class VoipExceptionEvent extends VoipEvent {
	public static VoipExceptionEvent createPlayerFail(Exception cause, String causeDescription) {
		StringBuilder desc = new StringBuilder();
		desc.append(causeDescription);
		// Example: description "open" and an IOException with message "busy" give "open - root
		// cause:busy". A null message appends the class instead, as "class java.io.IOException".
		// The cause is kept only as text, not linked as a throwable.
		if (cause != null) {
			desc.append(" - root cause:");
			if (cause.getMessage() == null) {
				desc.append(cause.getClass());
			} else {
				desc.append(cause.getMessage());
			}
		}
		
		VoipPlayerException stacktrace = new VoipPlayerException(desc.toString());
		return new VoipExceptionEvent(Type.AUDIO_PLAYER_FAIL, stacktrace);
	}
	
	public static VoipExceptionEvent createRecorderFail(Exception cause, String causeDescription) {
		StringBuilder desc = new StringBuilder();
		desc.append(causeDescription);
		if (cause != null) {
			desc.append(" - root cause:");
			if (cause.getMessage() == null) {
				desc.append(cause.getClass());
			} else {
				desc.append(cause.getMessage());
			}
		}
		
		VoipRecorderException stacktrace = new VoipRecorderException(desc.toString());
		return new VoipExceptionEvent(Type.AUDIO_RECORDER_FAIL, stacktrace);
	}
	
	private final Exception cause;

	public VoipExceptionEvent(Type type, Exception cause) {
		super(type);
		this.cause = cause;
	}
	
	public Exception getCause() {
		return cause;
	}
}
