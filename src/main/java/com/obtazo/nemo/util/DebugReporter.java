/*
 * Reports debug data and exceptions to the server in the background. Each public method queues a
 * task on a single shared worker thread and returns at once. The task turns its arguments into
 * form parameters, tagging each with an "@level" value, and posts them to the "/api/dumpRequest"
 * path of the configured home URL. Failures are only written to the local debug log, so callers
 * never see them.
 */
package com.obtazo.nemo.util;

import com.obtazo.nemo.Constants;
import com.obtazo.nemo.http.NemoHttpService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DebugReporter {

	/**
	 * Each call builds a new reporter; all reporters share one single-thread executor, so posts
	 * go out in submission order.
	 */
	public static DebugReporter getInstance() {
		return new DebugReporter();
	}

    /**
     * Static, so every instance made by getInstance feeds the same queue and one thread.
     */
    private static final ExecutorService pool = Executors.newSingleThreadExecutor();
	private final Logger logger = Logger.getInstance();
	

	private DebugReporter() {
	}

	private NemoHttpService createNemoHttpServiceForPost() {
		return new NemoHttpService(null);
	}
	
	/**
	 * Sends debug data to the server.
	 */
	public void debug(final String title, final Map<String, String> data) {
		// The map is read later on the worker thread, so changes the caller makes to it after this
		// call can appear in the post.
		pool.execute(new Runnable(){
			@Override
			public void run() {
				try {
					NemoHttpService httpService = createNemoHttpServiceForPost();

					final List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("@level", "debug"));
					params.add(new BasicNameValuePair("@title", title));

					// Entries are appended after the reserved pairs; a data key such as "@title"
					// adds a second pair rather than replacing the first.
					for (Map.Entry<String, String> e : data.entrySet()) {
						params.add(new BasicNameValuePair(e.getKey(), e.getValue()));
					}

					final String url = Constants.SERVER_TYPE.getHomeUrl(
							"/api/dumpRequest");
					httpService.post(url, params, Collections.emptyMap());
				} catch (Exception e) {
					// The exception is swallowed; a failed report is never retried.
					logger.debug("ErrorReporter.report:" + e);
				}
			}
		});

	}
	
	/**
	 * Posts the message and a formatted stack trace of e at "error" level, using the same queue as
	 * debug.
	 */
	public void exception(final String errorMessage, final Exception e) {
		
		pool.execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					NemoHttpService httpService = createNemoHttpServiceForPost();
					
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("@level", "error"));
					params.add(new BasicNameValuePair("errorMessage", errorMessage));
					StackTraceElement[] stackTrace = e.getStackTrace();
					StringBuilder stackTraceStr = new StringBuilder();
					// Produces "class X:message" and then one frame per line, each ended by CRLF.
					stackTraceStr.append(e.getClass() + ":" + e.getMessage() + "\r\n");
					for (StackTraceElement ste : stackTrace) {
						stackTraceStr.append(ste.toString() + "\r\n");
					}
					params.add(new BasicNameValuePair("stackTrace", stackTraceStr.toString()));
					
					final String url = Constants.SERVER_TYPE.getHomeUrl(
							"/api/dumpRequest");
					httpService.post(url, params, Collections.emptyMap());
				} catch (Exception ex) {
					logger.debug("ErrorReporter.report:" + ex);
				}
			}
		});
		
	}

}
