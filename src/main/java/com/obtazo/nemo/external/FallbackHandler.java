package com.obtazo.nemo.external;

import android.net.Uri;

import com.obtazo.nemo.HomeActivity;

/**
 * Last handler: takes every external link that no other handler knows and opens the home screen.
 */
class FallbackHandler implements IExternalUrlHandler {

	@Override
	public boolean canHandle(String url) {
		return true;
	}

	@Override
	public void handle(ExternalUrlHandlerActivity activity, Uri uri) {
		activity.startActivity(new HomeActivity.CreateIntent(activity, FallbackHandler.class.getSimpleName()));
		activity.finish();
	}
}
