/*
 * One Facebook friend, identified by fbuid and display name. It optionally carries the app account
 * that fbuid maps to, and a flag that is set when that account is already a friend, pending or
 * blocked.
 */
package com.obtazo.nemo.friend.facebook;

import com.obtazo.nemo.model.account.AccountDto;

public class FacebookFriend {

	private final String fbuid;
	private final String name;
	private boolean cubieFriend;

	private AccountDto account;

	public FacebookFriend(String fbuid, String name) {
		this.fbuid = fbuid;
		this.name = name;
	}

	public AccountDto getAccount() {
		return account;
	}

	public String getFbuid() {
		return fbuid;
	}

	public String getName() {
		return name;
	}

	public boolean hasAccount() {
		return getAccount() != null;
	}

	public boolean isCubieFriend() {
		return cubieFriend;
	}

	/**
	 * Null-safe match of the linked account's uid against accountUid; a friend with no account
	 * never matches.
	 */
	public boolean isSameCubieAccount(String accountUid) {
		return getAccount() == null ? false : getAccount().getUid().equals(accountUid);
	}

	public void setAccount(AccountDto account) {
		this.account = account;
	}

	public void setCubieFriend(boolean cubieFriend) {
		this.cubieFriend = cubieFriend;
	}

}
