/*
 * Session credentials that also carry an expiry time. The expiry is exposed through getExpireTime
 * and appended to toString along with the key fields.
 */
package com.amazon.auth;

import com.amazonaws.auth.BasicSessionCredentials;

public class NemoBasicSessionCredentials extends BasicSessionCredentials {
	
	/**
	 * Stored as given. Nothing here checks it against the clock.
	 */
	private final long expireTime;

	public NemoBasicSessionCredentials(String awsAccessKey, String awsSecretKey, String sessionToken, long expireTime) {
		super(awsAccessKey, awsSecretKey, sessionToken);
		this.expireTime = expireTime;
	}
	
	public long getExpireTime() {
		return expireTime;
	}

	public String toString() {
		return "NemoBasicSessionCredentials [awsAccessKey=" + getAWSAccessKeyId()
				+ ", awsSecretKey=" + getAWSSecretKey() + ", sessionToken=" + getSessionToken()
				+ ", expireTime=" + expireTime + "]";
	}
}
