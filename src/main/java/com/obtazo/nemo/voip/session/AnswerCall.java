/*
 * An immutable, serializable description of a call to be answered: the dial id, the dialer and
 * receiver uids, a server address that AnswerBusySession parses into host and port, and a server
 * time. equals and hashCode cover all five fields and handle nulls, so two instances with null in
 * the same fields compare equal.
 */
package com.obtazo.nemo.voip.session;

import java.io.Serializable;

public class AnswerCall implements Serializable {
	
	private static final long serialVersionUID = -4541501037400332345L;
	
	/**
	 * The fully qualified class name, usable as a unique key when passing an instance.
	 */
	public static final String INTENT_KEY = AnswerCall.class.getName();
	
	private final String dialId;
	private final String dialerUid;
	private final String receiverUid;
	private final String ipAddressWithPort;
	private final long serverTime;
	
	public AnswerCall(String dialId, String dialerUid, String receiverUid, String ipAddressWithPort, 
			long serverTime) {
		this.dialId = dialId;
		this.dialerUid = dialerUid;
		this.receiverUid = receiverUid;
		this.ipAddressWithPort = ipAddressWithPort;
		this.serverTime = serverTime;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof AnswerCall))
			return false;
		AnswerCall other = (AnswerCall) obj;
		if (dialId == null) {
			if (other.dialId != null)
				return false;
		} else if (!dialId.equals(other.dialId))
			return false;
		if (dialerUid == null) {
			if (other.dialerUid != null)
				return false;
		} else if (!dialerUid.equals(other.dialerUid))
			return false;
		if (ipAddressWithPort == null) {
			if (other.ipAddressWithPort != null)
				return false;
		} else if (!ipAddressWithPort.equals(other.ipAddressWithPort))
			return false;
		if (receiverUid == null) {
			if (other.receiverUid != null)
				return false;
		} else if (!receiverUid.equals(other.receiverUid))
			return false;
		if (serverTime != other.serverTime)
			return false;
		return true;
	}

	public String getDialerUid() {
		return dialerUid;
	}

	public String getDialId() {
		return dialId;
	}

	public String getIpAddressWithPort() {
		return ipAddressWithPort;
	}
	
	public String getReceiverUid() {
		return receiverUid;
	}
	
	public long getServerTime() {
		return serverTime;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Combines the fields with multiplier 31 in a fixed order, counting null as 0.
		result = prime * result + ((dialId == null) ? 0 : dialId.hashCode());
		result = prime * result
				+ ((dialerUid == null) ? 0 : dialerUid.hashCode());
		result = prime
				* result
				+ ((ipAddressWithPort == null) ? 0 : ipAddressWithPort
						.hashCode());
		result = prime * result
				+ ((receiverUid == null) ? 0 : receiverUid.hashCode());
		// Folds the long into an int by XORing its high and low halves. For example, serverTime
		// 2^32+5 gives (2^32+5)^1 = 2^32+4, which casts to 4.
		result = prime * result
				+ (int) (serverTime ^ (serverTime >>> 32));
		return result;
	}

	@Override
	public String toString() {
		return "AnswerCall [dialId=" + dialId + ", dialerUid=" + dialerUid
				+ ", receiverUid=" + receiverUid + ", ipAddressWithPort="
				+ ipAddressWithPort + ", serverTime=" + serverTime + "]";
	}

}
