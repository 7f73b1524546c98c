/*
 * Contract for one voice call connection. It covers connecting and disconnecting, and sending
 * voice packets, pings and call-signalling frames keyed by a dial id. It also reports how many
 * voice packets were read and written.
 */
package com.obtazo.nemo.voip.client;

import java.nio.ByteBuffer;

public interface IVoipClient {

  void connectAsync(String host, int port);

	void disconnectSync();

	void writeVoicePacket(ByteBuffer buffer);

	void writeDial(String dialId, String dialerUid, String receiverUid);

	void writeReceive(String dialId, String receiverUid);

	void writeReject(String dialId);

	void writeAccept(String dialId);

	void writeHangup(String dialId);

  void writeBusy(String dialId);

	int getReadVoicePacketCount();

	int getWriteVoicePacketCount();

  void writePing(String dialId);

  /**
   * No-op singleton for callers that need a client before a real one exists. Every call does
   * nothing, and both counts stay 0.
   */
  enum Dummy implements IVoipClient{
	  INSTANCE;

    public void connectAsync(String host, int port) {
    }

    public void disconnectSync() {
    }

    public int getReadVoicePacketCount() {
      return 0;
    }

    public int getWriteVoicePacketCount() {
      return 0;
    }

    public void writeAccept(String dialId) {
    }

    public void writeBusy(String dialId) {
    }

    public void writeDial(String dialId, String dialerUid, String receiverUid) {
    }

    public void writeHangup(String dialId) {
    }

    public void writePing(String dialId) {
    }

    public void writeReceive(String dialId, String receiverUid) {
    }

    public void writeReject(String dialId) {
    }

    public void writeVoicePacket(ByteBuffer buffer) {
    }
	  
	}


}
