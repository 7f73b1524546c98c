/*
 * Engineer-menu toggle for the debug image download speed preference, with a summary that shows
 * the current state.
 */
package com.obtazo.nemo.setting.engineer;

import com.obtazo.nemo.NemoManagers;

public final class EngineerBroadCastForumArticleNetworkTime extends EngineerRunnable {

	public EngineerBroadCastForumArticleNetworkTime() {
		super("Debug image download speed", (NemoManagers.pref.isDebugNetWorkSpeedEnabled() ? "現在狀態：開啟"
				: "現在狀態：關閉"));
	}

	@Override
	public void run() {
		NemoManagers.pref.setDebugNetWorkSpeedEnabled(!NemoManagers.pref.isDebugNetWorkSpeedEnabled());
		// Reads the flag back after writing it, so the summary matches the stored value.
		updateSummary(NemoManagers.pref.isDebugNetWorkSpeedEnabled() ? "現在狀態：開啟" : "現在狀態：關閉");
	}
}
