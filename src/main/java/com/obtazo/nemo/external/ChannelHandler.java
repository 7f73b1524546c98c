/*
 * Handles external URLs whose path starts with /channel by subscribing through the pub channel
 * service with the full URL. The subscription runs in doInBackground of an RpcAsyncTask bound to
 * the activity. The success override and both failure overrides finish that activity.
 */
package com.obtazo.nemo.external;

import android.net.Uri;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.PubChannelSubscribeException;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.RpcAsyncTask;

import java.net.URI;
import java.net.URISyntaxException;

class ChannelHandler implements IExternalUrlHandler {

	@Override
	public boolean canHandle(String url) {
		boolean canHandle = false;
		// A URL that fails to parse is reported as not handled rather than throwing.
		try {
			URI uri = new URI(url);
			if(uri.getPath().startsWith("/channel")) {
				canHandle = true;
			}
		} catch (URISyntaxException ignore) {
		}
		return canHandle;
	}
	
	@Override
	public void handle(final ExternalUrlHandlerActivity activity, final Uri uri) {
		new RpcAsyncTask<Void, Void, Void>(activity) {

			@Override
			protected Void doInBackground(Void... params) throws AsyncException, DomainException {
				ExternalUrlHandler.debugLogger.debug("PubChannelService.subscribeFromUrl:" + uri);
				// The whole URL string is passed to the service, not just its path.
				NemoManagers.pubChannelService.subscribeFromUrl(uri.toString());
				return null;
			}

			@Override
			protected void postExecuteFail(AsyncException e) {
				activity.finish();
			}
			
			@Override
			protected void postExecuteFail(DomainException e) {
				ExternalUrlHandler.debugLogger.error("PubChannelService.subscribeFromUrl", e);
				if(e instanceof PubChannelSubscribeException) {
					PubChannelSubscribeException pubChannelSubscribeException = (PubChannelSubscribeException) e;
					// Only subscribe errors get a toast. Other domain errors are just logged.
					NemoUIs.showToastFromI18nKey(activity, pubChannelSubscribeException.getI18nKey());
				}
				activity.finish();
			}
			
			@Override
			protected void postExecuteSuccess(Void result) {
				ExternalUrlHandler.debugLogger.debug("PubChannelService.subscribeFromUrl:" + uri + " Success");
				activity.finish();
			}
			
			// Nothing is left to do here, since each success and failure override already finishes
			// the activity.
			@Override
			protected void postExecute() {
			}
			
		}.execute();
	}
	
}
