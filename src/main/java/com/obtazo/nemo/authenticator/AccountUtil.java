/*
 * Reads and updates the app's own Android account, which is the first AccountManager entry of type
 * com.obtazo.nemo. Its name holds the phone and its user data holds the nickname, user id and user
 * name. Removal and nickname changes are also written to NemoManagers.pref, so the stored
 * preferences follow the account.
 */
package com.obtazo.nemo.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.content.Context;

import com.obtazo.nemo.NemoManagers;

public class AccountUtil {

	/**
	 * Returns the first account of the app's type, or null when none is registered.
	 */
	private static Account getAccount(Context context) {
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType("com.obtazo.nemo");
		if (accounts.length > 0) {
			return accounts[0];
		} else {
			return null;
		}
	}
	
	/**
	 * Suggests a nickname from the first Google account: "name@domain" gives "name", a name
	 * without "@" comes back whole, and with no Google account the result is "".
	 */
	public static String getDefaultNickname(Context context) {
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType("com.google");
		String[] google_accounts = new String[accounts.length];
		for (int i = 0; i < accounts.length; i++) {
			google_accounts[i] = accounts[i].name;
		}
		if (accounts.length > 0) {
			return google_accounts[0].split("@")[0];
		} else {
			return "";
		}
	}
	
	/**
	 * Like getPhone, getUid and getUsername, this indexes accounts[0], so an account must exist
	 * (see isAccountExists) or the call throws ArrayIndexOutOfBoundsException.
	 */
	public static String getNickname(Context context) {
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType("com.obtazo.nemo");
		return accountManager.getUserData(accounts[0], "com.obtazo.nemo.NICKNAME");
	}
	
	public static String getPhone(Context context) {
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType("com.obtazo.nemo");
		return accounts[0].name;
	}
	
	public static String getUid(Context context) {
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType("com.obtazo.nemo");
		return accountManager.getUserData(accounts[0], "com.obtazo.nemo.USER_ID");
	}
	
	public static String getUsername(Context context) {
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType("com.obtazo.nemo");
		return accountManager.getUserData(accounts[0], "com.obtazo.nemo.USER_NAME");
	}

	public static boolean isAccountExists(Context context) {
		AccountManager accountManager = AccountManager.get(context);
		
		Account[] accounts = accountManager.getAccountsByType("com.obtazo.nemo");
		if (accounts.length > 0) {
			return true;
		}
		
		return false;
	}

	/**
	 * AccountManager removes the account asynchronously and reports to the callback, on the main
	 * thread since no handler is given. The preference data is cleared at once, whether or not an
	 * account existed.
	 */
	public static void removeAccount(Context context, AccountManagerCallback<Boolean> callback) {
		AccountManager accountManager = AccountManager.get(context);
		
		Account account = getAccount(context);	
		if (account != null) {
			accountManager.removeAccount(account, callback, null);
		}
		
		NemoManagers.pref.removeAccountInfo();
	}
	
	public static void updateNickname(Context context, String nickname) {
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType("com.obtazo.nemo");
		if (accounts.length > 0) {
			accountManager.setUserData(accounts[0], "com.obtazo.nemo.NICKNAME", nickname);
		}
		
		// The preference copy is updated even when there is no account to hold the user data.
		NemoManagers.pref.updateNickname(nickname);
	}
}
