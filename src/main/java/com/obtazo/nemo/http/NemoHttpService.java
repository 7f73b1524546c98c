/*
 * Performs blocking HTTP requests with HttpURLConnection. Each request goes through one helper
 * that adds the pairs to the query string and sets the headers and 20-second timeouts. GET returns
 * the body and status even for error codes, and POST reads the normal response stream. download
 * streams a body into a temporary file before copying it to the target. Each request is also
 * written to the remote access log.
 */
package com.obtazo.nemo.http;

import android.os.Build;

import com.obtazo.nemo.storage.NemoFileService;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.RemoteAccessLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class NemoHttpService implements INemoHttpService {


	private static final String LOG_TAG = "HTTP";

	/**
	 * Milliseconds; used for both the connect timeout and the read timeout.
	 */
	private static final int _20_SECONDS = 20000;

	private static final Logger logger = Logger.getInstance(NemoHttpService.class);
    private final RemoteAccessLog remoteAccessLog;

    private final NemoFileService nemoFileService;

	public NemoHttpService(NemoFileService nemoFileService) {
        this.remoteAccessLog = RemoteAccessLog.RemoteAccessLogFactory.getLogger();
        this.nemoFileService = nemoFileService;
        disableConnectionReuseIfNecessary();
	}

	private void disableConnectionReuseIfNecessary() {
		// Disable HTTP keep-alive on devices older than Froyo.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			// This is a system property, so it affects every HttpURLConnection in the process, not
			// only this service.
			System.setProperty("http.keepAlive", "false");
		}
	}

    public void download(String url, File target) throws IOException {
        remoteAccessLog.debug("DOWNLOAD:" + url, LOG_TAG);
        logger.debug("start download: " + url);

        InputStream input = null;
        FileOutputStream tempOutput = null;
        File tempFile = null;

        try {
            // The body is written to a temporary file first, so the target is written only after
            // the whole body has arrived.
            tempFile = nemoFileService.getTempFile(target.getName() + ".temp");
            tempOutput = new FileOutputStream(tempFile);

            HttpURLConnection urlConnection = getHttpUrlConnection(url, Collections.<NameValuePair>emptyList(), Collections.<String, String>emptyMap());
            if (urlConnection.getResponseCode() >= 400) {
                // An error response that still carries an image body is saved; any other error fails.
                if (urlConnection.getContentLength() > 0
                        && urlConnection.getContentType() != null
                        && urlConnection.getContentType().startsWith("image")) {
                    input = urlConnection.getErrorStream();
                }
                else{
                    throw new IOException("http response code error:" + urlConnection.getResponseCode() + " for url:" + url);
                }
            } else {
                input = urlConnection.getInputStream();
            }
            IOUtils.copy(input, tempOutput);
            FileUtils.copyFile(tempFile, target);
            logger.debug("end download: " + url);
        } finally {
            IOUtils.closeQuietly(input);
            IOUtils.closeQuietly(tempOutput);
            // Runs whether the download succeeded or failed, so the temporary copy is removed
            // after each call.
            FileUtils.deleteQuietly(tempFile);
        }
    }

	@Override
	public NemoHttpResult get(String url, List<? extends NameValuePair> pairList, Map<String, String> headers) throws IOException {
        remoteAccessLog.debug("GET:" + url, LOG_TAG);
		HttpURLConnection urlConnection = getHttpUrlConnection(url, pairList, headers);

		InputStream in = null;
		try {
			int responseCode = urlConnection.getResponseCode();
			if (responseCode >= 400) {
				in = urlConnection.getErrorStream();
				// An error code with no error body yields an empty string and the code, rather
				// than an exception.
				if (in == null) {
					return new NemoHttpResult("", responseCode);
				}
				in = new BufferedInputStream(in);
			} else {
				in = new BufferedInputStream(urlConnection.getInputStream());
			}

			return new NemoHttpResult(IOUtils.toString(in), responseCode);
		} finally {
			IOUtils.closeQuietly(in);
			urlConnection.disconnect();
		}
	}

	private HttpURLConnection getHttpUrlConnection(String url, List<? extends NameValuePair> pairList, Map<String, String> headers) throws IOException {
		String urlWithParams;
		if (url.contains("?")) {
			urlWithParams = url + "&" + URLEncodedUtils.format(pairList, "UTF-8");
		} else {
			urlWithParams = url + "?" + URLEncodedUtils.format(pairList, "UTF-8");
		}

		URL httpUrl = new URL(urlWithParams);
		HttpURLConnection urlConnection = (HttpURLConnection) httpUrl.openConnection();

		for (Map.Entry<String, String> header : headers.entrySet()) {
			urlConnection.addRequestProperty(header.getKey(), header.getValue());
		}
		urlConnection.setConnectTimeout(_20_SECONDS);
		urlConnection.setReadTimeout(_20_SECONDS);

		return urlConnection;
	}

	@Override
	public NemoHttpResult post(String url,
			List<? extends NameValuePair> pairList,
			Map<String, String> headers) throws IOException {
        remoteAccessLog.debug("POST:" + url, LOG_TAG);
        HttpURLConnection urlConnection = getHttpUrlConnection(url, pairList, headers);

        InputStream in = null;
        try {
            // Enabling output switches HttpURLConnection from GET to POST; the pairs still travel
            // in the query string, because no body is written.
            urlConnection.setDoOutput(true);
            in = new BufferedInputStream(urlConnection.getInputStream());
            String content = IOUtils.toString(in);

            return new NemoHttpResult(content, urlConnection.getResponseCode());
        } finally {
            IOUtils.closeQuietly(in);
            urlConnection.disconnect();
        }
	}

}
