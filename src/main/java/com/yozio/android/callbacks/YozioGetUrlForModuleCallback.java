/*
 * A callback that receives the URL resolved for a module.
 */
package com.yozio.android.callbacks;

public interface YozioGetUrlForModuleCallback {

	void handleUrl(String url);
	
}
