package com.obtazo.nemo.friend.twitter;

/**
 * The stored Twitter OAuth credential; a blank pair means logged out.
 */
public class TwitterAccessToken {

	private final String token;
	private final String tokenSecret;

	public TwitterAccessToken(String token, String tokenSecret) {
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}
}
