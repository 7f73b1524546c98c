package com.talvivel.android.callbacks;

public interface TalvivelGetUrlForModuleCallback {

	/**
	 * Called once per request with the module URL or the default.
	 */
	void handleUrl(String url);
	
}
