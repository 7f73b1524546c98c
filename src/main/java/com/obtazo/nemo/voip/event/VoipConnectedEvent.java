/*
 * CONNECTED event naming the client that connected and its server; the multi connector casts every
 * CONNECTED event to this class.
 */
package com.obtazo.nemo.voip.event;

import com.obtazo.nemo.util.ServerRegions.Server;
import com.obtazo.nemo.voip.client.VoipClient;

public class VoipConnectedEvent extends VoipEvent {
	private final Server server;
	private final VoipClient voipClient;
	
	public VoipConnectedEvent(Server server, VoipClient voipClient) {
		super(VoipEvent.Type.CONNECTED);
		this.server = server;
		this.voipClient = voipClient;
	}

	public Server getServer() {
		return server;
	}
	
	public VoipClient getVoipClient() {
		return voipClient;
	}
}
