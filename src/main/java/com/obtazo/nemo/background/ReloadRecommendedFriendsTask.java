/*
 * Reloads recommended friends for the uid stored in preferences, as a background task.
 */
package com.obtazo.nemo.background;

import android.content.Context;

import com.obtazo.nemo.NemoManagers;

public class ReloadRecommendedFriendsTask implements BackgroundRunnable {

	private static final long serialVersionUID = 4520199593808670124L;

	@Override
	public void runInBackground(Context context) {
		NemoManagers.recommendFriendManager.reloadRecommendFriends(NemoManagers.pref.getUid());
	}

}
