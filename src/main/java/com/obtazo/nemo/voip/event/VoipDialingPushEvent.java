/*
 * Dial push outcome: the success flag picks DIALING_PUSH_SUCCESS or DIALING_PUSH_FAIL.
 */
package com.obtazo.nemo.voip.event;

public class VoipDialingPushEvent extends VoipEvent {
	private final String dialId;
	
	public VoipDialingPushEvent(boolean success, String dialId) {
		super(success ? Type.DIALING_PUSH_SUCCESS : Type.DIALING_PUSH_FAIL);
		this.dialId = dialId;
	}
	
	public String getDialId() {
		return dialId;
	}
}
