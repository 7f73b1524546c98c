/*
 * A mutable holder of per-session statistics, such as packet counts, drop rate, ping duration and
 * quality level, that is passed to VoipSessionListener.onSessinoReport.
 */
package com.obtazo.nemo.voip.session;

public class VoipSessionReport {

	/**
	 * Hostname of the peer.
	 */
	private String hostName;

	private int readVoicePacketCount;

	private int writeVoicePacketCount;

	private float packetDropPercent;

	private long pingPongDuration;

	/**
	 * Defaults to LV_5, which is also what calcQualityLevel returns for the default
	 * pingPongDuration of 0.
	 */
	private VoipQualityLevel voipQualityLevel = VoipQualityLevel.LV_5;

	public String getHostName() {
		return hostName;
	}

	public float getPacketDropPercent() {
		return packetDropPercent;
	}

	public long getPingPongDuration() {
		return pingPongDuration;
	}

	public int getReadVoicePacketCount() {
		return readVoicePacketCount;
	}

	public VoipQualityLevel getVoipQualityLevel() {
		return voipQualityLevel;
	}

	public int getWriteVoicePacketCount() {
		return writeVoicePacketCount;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setPacketDropPercent(float packetDropPercent) {
		this.packetDropPercent = packetDropPercent;
	}

	public void setPingPongDuration(long pingPongDuration) {
		this.pingPongDuration = pingPongDuration;
	}

	/**
	 * The read and write counts are set together, so a report shows both values from the same
	 * update.
	 */
	public void setVoicePacketCount(int readVoicePacketCount, int writeVoicePacketCount) {
		this.readVoicePacketCount = readVoicePacketCount;
		this.writeVoicePacketCount = writeVoicePacketCount;
	}

	public void setVoipQualityLevel(VoipQualityLevel voipQualityLevel) {
		this.voipQualityLevel = voipQualityLevel;
	}

}
