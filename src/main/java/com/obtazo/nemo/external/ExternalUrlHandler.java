/*
 * Dispatches external URLs to the first registered handler that accepts them, and is itself a
 * handler over that list.
 */
package com.obtazo.nemo.external;

import android.net.Uri;

import com.obtazo.nemo.util.Logger;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class ExternalUrlHandler implements IExternalUrlHandler {
	
	static Logger debugLogger = Logger.getInstance(ExternalUrlHandler.class);
	
	private static List<IExternalUrlHandler> externalUrlHandlers = new LinkedList<IExternalUrlHandler>();
	static {
		externalUrlHandlers.add(new ChannelHandler());
		externalUrlHandlers.add(new FallbackHandler());
	}
	
	@Override
	public boolean canHandle(String url) {
		return findHandler(url) != null;
	}

	Class<? extends IExternalUrlHandler> findHandler(String url) {
		Class<? extends IExternalUrlHandler> handler = null;
		if(url.toLowerCase(Locale.US).startsWith("cubie://external")) {
			for(IExternalUrlHandler externalUrlHandler : externalUrlHandlers) {
				if(externalUrlHandler.canHandle(url)) {
					handler = externalUrlHandler.getClass();
					break;
				}
			}	
		}
		return handler;
	}
	
	@Override
	public void handle(ExternalUrlHandlerActivity activity, Uri uri) {
		for (IExternalUrlHandler externalUrlHandler : externalUrlHandlers) {
			if (externalUrlHandler.canHandle(uri.toString())) {
				externalUrlHandler.handle(activity, uri);
				break;
			}
		}		
	}
}
