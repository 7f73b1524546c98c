package com.talvivel.android;

import com.talvivel.android.callbacks.TalvivelGetUrlForModuleCallback;

/**
 * Static entry points that forward unchanged to the TalvivelHelper singleton.
 */
public class TalvivelAdvanced {
	public static void getUrlForModule(String moduleKey, TalvivelGetUrlForModuleCallback getUrlForModuleCallback) {
		TalvivelHelper.getInstance().getUrlForModule(moduleKey, getUrlForModuleCallback);
	}

	public static void trackImpressionForModule(String moduleKey) {
		TalvivelHelper.getInstance().trackImpressionForModule(moduleKey);
	}

	public static void trackInviteForModule(String moduleKey, int numberOfInvitees, String channel) {
		TalvivelHelper.getInstance().trackInviteForModule(moduleKey, numberOfInvitees, channel);
	}
}
