/*
 * Discards every event and reports it as not accepted.
 */
package com.obtazo.nemo.voip.event;

public enum DummyVoipEventSink implements EventSink<VoipEvent> {
	INSTANCE;

	@Override
	public boolean offer(VoipEvent event) {
		return false;
	}
}
