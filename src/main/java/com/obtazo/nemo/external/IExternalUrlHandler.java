/*
 * Contract for one URL handler: canHandle tests the URL string, and handle acts on it.
 */
package com.obtazo.nemo.external;

import android.net.Uri;

interface IExternalUrlHandler {
	boolean canHandle(String url);
	
	void handle(ExternalUrlHandlerActivity externalUrlHandlerActivity, Uri uri);
}
