/*
 * PING_PONG event carrying a duration in whatever unit the producer passes.
 */
package com.obtazo.nemo.voip.event;

public class VoipPingPongEvent extends VoipEvent {
	private final long duration;

	public VoipPingPongEvent(long duration) {
		super(Type.PING_PONG);
		this.duration = duration;
	}

	public long getDuration() {
		return duration;
	}

}
