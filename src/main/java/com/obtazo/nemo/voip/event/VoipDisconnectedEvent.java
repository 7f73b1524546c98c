/*
 * DISCONNECTED event naming its client; the multi connector casts every DISCONNECTED event to this
 * class.
 */
package com.obtazo.nemo.voip.event;

import com.obtazo.nemo.voip.client.VoipClient;

public class VoipDisconnectedEvent extends VoipEvent {

	private final VoipClient voipClient;

	public VoipDisconnectedEvent(VoipClient voipClient) {
		super(Type.DISCONNECTED);
		this.voipClient = voipClient;
	}

	public VoipClient getVoipClient() {
		return voipClient;
	}

}
