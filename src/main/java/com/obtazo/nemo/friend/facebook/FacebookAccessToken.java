/*
 * Immutable holder pairing a Facebook access token string with its expiry value, both fixed at
 * construction.
 */
package com.obtazo.nemo.friend.facebook;

public class FacebookAccessToken {
	
	public final String accessToken;
	
	public final long accessExpires;
	
	
	public FacebookAccessToken(String accessToken, long accessExpires) {
		this.accessToken = accessToken;
		this.accessExpires = accessExpires;
	}
	

}
