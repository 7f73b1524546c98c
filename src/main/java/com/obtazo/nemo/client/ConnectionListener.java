/*
 * Callbacks for one endpoint connection: server chosen, connected, each frame sent or received,
 * and disconnected.
 */
package com.obtazo.nemo.client;

import com.obtazo.nemo.endpoint.frame.IEpFrame;

public interface ConnectionListener {
	void onServerSelected();
	void onConnected();
	void onFrameSend(IEpFrame sendFrame);
	void onFrameReceived(IEpFrame recvFrame);
	void onDisconnected();
}
