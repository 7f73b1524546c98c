/*
 * Each static call looks up YozioHelper.getInstance() again and hands over its arguments as they
 * are. Checks, threading and callback timing all happen in YozioHelper.
 */
package com.yozio.android;

import com.yozio.android.callbacks.YozioGetUrlForModuleCallback;

/**
 * Static entry points that forward unchanged to the YozioHelper singleton.
 */
public class YozioAdvanced {
	public static void getUrlForModule(String moduleKey, YozioGetUrlForModuleCallback getUrlForModuleCallback) {
		YozioHelper.getInstance().getUrlForModule(moduleKey, getUrlForModuleCallback);
	}

	public static void trackImpressionForModule(String moduleKey) {
		YozioHelper.getInstance().trackImpressionForModule(moduleKey);
	}

	public static void trackInviteForModule(String moduleKey, int numberOfInvitees, String channel) {
		YozioHelper.getInstance().trackInviteForModule(moduleKey, numberOfInvitees, channel);
	}
}
