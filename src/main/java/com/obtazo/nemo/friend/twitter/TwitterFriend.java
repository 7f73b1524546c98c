/*
 * Holds a Twitter friend's profile fields, fixed at construction, plus two mutable parts: the
 * matching app account, set later through setAccount, and the cubieFriend flag.
 */
package com.obtazo.nemo.friend.twitter;

import com.obtazo.nemo.model.account.AccountDto;

import java.net.URL;

/**
 * A mutual Twitter friend, linked to an account of the app when the friend has one.
 */
public class TwitterFriend {

	private final long twitterId;
	private final String name;
	private final String screenName;
	private final URL profileImageUrl;
	private final String lang;
	/**
	 * Defaults to false and changes only through setCubieFriend; it does not depend on account.
	 */
	private boolean cubieFriend;

	/**
	 * Null until setAccount; isConnectedToTwitter and isSameCubieAccount read null as "no app
	 * account".
	 */
	private AccountDto account;

	public TwitterFriend(long twitterId, String name, String screenName, URL profileImageUrl, String lang) {
		this.twitterId = twitterId;
		this.name = name;
		this.screenName = screenName;
		this.profileImageUrl = profileImageUrl;
		this.lang = lang;
	}

	public long getTwitterId() {
		return twitterId;
	}

	public String getName() {
		return name;
	}

	public String getScreenName() {
		return screenName;
	}

	public URL getProfileImageUrl() {
		return profileImageUrl;
	}

	public String getLang() {
		return lang;
	}

	public AccountDto getAccount() {
		return account;
	}

	public void setAccount(AccountDto account) {
		this.account = account;
	}

	/**
	 * True when the friend has an account of the app.
	 */
	public boolean isConnectedToTwitter() {
		return account != null;
	}

	public boolean isCubieFriend() {
		return cubieFriend;
	}

	public void setCubieFriend(boolean cubieFriend) {
		this.cubieFriend = cubieFriend;
	}

	public boolean isSameCubieAccount(String accountUid) {
		// False when there is no account; otherwise the account uid is compared to the given one,
		// so a null accountUid gives false.
		return account != null && account.getUid().equals(accountUid);
	}
}
