package com.obtazo.nemo.friend.twitter;

/**
 * A Twitter user id and whether that user has an account of the app.
 */
public class TwitterId {

	private final long twitterId;
	private final boolean hasCubieAccount;

	public TwitterId(long twitterId, boolean hasCubieAccount) {
		this.twitterId = twitterId;
		this.hasCubieAccount = hasCubieAccount;
	}

	public long getTwitterId() {
		return twitterId;
	}

	public boolean hasCubieAccount() {
		return hasCubieAccount;
	}
}
