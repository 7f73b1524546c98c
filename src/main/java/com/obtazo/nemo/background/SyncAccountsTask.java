/*
 * One-off background task that syncs friend accounts: the no-argument form syncs all of them, and
 * the list form syncs only the given ones.
 */
package com.obtazo.nemo.background;

import android.content.Context;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.friend.model.Account;

import java.util.List;

public class SyncAccountsTask implements BackgroundRunnable {
	private static final long serialVersionUID = 5921417943061884183L;
	private final List<Account> accounts;
	
	public SyncAccountsTask() {
		this.accounts = null;
	}
	
	public SyncAccountsTask(List<Account> accounts) {
		this.accounts = accounts;
	}
	
	@Override
	public void runInBackground(Context context) {
		// Any exception ends the run quietly; this task isn't scheduled, so there is no retry.
		try {
			if (this.accounts == null){
				NemoManagers.friendManager.syncAccounts();
			} else {
				NemoManagers.friendManager.syncAccounts(accounts);
			}
		} catch (Exception e) {
		}
	}
}
