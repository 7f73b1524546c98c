/*
 * Makes HTTP POST calls for two operations: getting a module URL and uploading a batch of tracked
 * events. Both build form parameters that carry the app key and the device id from YozioHelper,
 * send them through doPostRequest and read a JSON reply whose "status" field must be "ok". A
 * single shared HttpClient is built lazily on first use and reused by every request. Failures are
 * never thrown to callers: they turn into a null URL or a false result, plus a log entry.
 */
package com.yozio.android;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YozioApi {
	private static YozioApi _yozioApi = new YozioApi();
	protected HttpClient _httpClient;

	public static YozioApi getInstance() {
		return _yozioApi;
	}

	private YozioApi() {
	}

	/**
	 * Synchronized so that concurrent first calls build only one client. It uses a pooled
	 * connection manager that several threads can share, with http on port 80 and https on port
	 * 443, and connection and socket timeouts taken from Yozio constants.
	 */
	protected synchronized HttpClient getHttpClient() {
		if (_httpClient != null) {
			return _httpClient;
		}

		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, Yozio.YOZIO_CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, Yozio.YOZIO_SOCKET_TIMEOUT);

		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		ClientConnectionManager clientConnectionManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
		_httpClient = new DefaultHttpClient(clientConnectionManager, httpParams);
		return _httpClient;
	}

	/**
	 * Returns null on any of these: no response, HTTP status 400 or higher, a status other than
	 * "ok", or a reply that is not JSON of the form {"status":"ok","body":{"url":...}}.
	 */
	public String getUrlForModule(String moduleKey) {
		String url = null;
		YozioHelper.log(Constants.LOG_LEVEL.INFO, "getUrlForModule: " + moduleKey);

		List<NameValuePair> urlParams = new LinkedList<NameValuePair>();
		urlParams.add(new BasicNameValuePair("method", "module.get.url"));
		urlParams.add(new BasicNameValuePair("app_key", YozioHelper.getInstance().getAppKey()));
		urlParams.add(new BasicNameValuePair("module_key", moduleKey));
		urlParams.add(new BasicNameValuePair("device_id", YozioHelper.getInstance().getDeviceId()));
		String urlModuleGetUrl = "https://api.yoz.io/";
		String response = doPostRequest(urlModuleGetUrl, urlParams);

		// parse response
		if (response != null) {
			try {
				JSONObject json = new JSONObject(response);
				String status = json.getString("status");
				if ("ok".equals(status)) {
					json = json.getJSONObject("body");
					url = json.getString("url");
				} else {
					YozioHelper.log(Constants.LOG_LEVEL.ERROR, "response status: " + json.getString("status"));
				}

			} catch (JSONException e) {
				YozioHelper.log(Constants.LOG_LEVEL.ERROR, "json parse error " + e.toString());
				e.printStackTrace();
			}
		}
		return url;
	}

	/**
	 * The events and a system dictionary are sent together as a JSON string in the "body" form
	 * field. The result is true only when the server replies with status "ok". A JSON error,
	 * whether building the body or parsing the reply, gives false.
	 */
	public boolean flushEvents(JSONArray eventsArray) {
		boolean success = false;

		List<NameValuePair> urlParams = new LinkedList<NameValuePair>();
		urlParams.add(new BasicNameValuePair("app_key", YozioHelper.getInstance().getAppKey()));
		urlParams.add(new BasicNameValuePair("device_id", YozioHelper.getInstance().getDeviceId()));
		try {
			JSONObject bodyJson = new JSONObject();
			bodyJson.put("system", new JSONObject(YozioHelper.getInstance().getSystemDictionary()));
			bodyJson.put("events", eventsArray);
			urlParams.add(new BasicNameValuePair("body", bodyJson.toString()));
			YozioHelper.log(Constants.LOG_LEVEL.INFO, "flushEvents: " + bodyJson.toString());

			String urlEventLog = "https://e.yoz.io/";
			String response = doPostRequest(urlEventLog, urlParams);

			// parse response
			if (response != null) {
				JSONObject json = new JSONObject(response);
				String status = json.getString("status");
				if ("ok".equals(status)) {
					success = true;
				} else {
					YozioHelper.log(Constants.LOG_LEVEL.ERROR, "response status: " + json.getString("status"));
				}
			}
		} catch (JSONException e) {
			YozioHelper.log(Constants.LOG_LEVEL.ERROR, "json parse error " + e.toString());
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Returns the response body as a string, or null when the status is 400 or higher, when there
	 * is no entity, or when any exception is thrown. Statuses below 400, redirects included, are
	 * treated as success.
	 */
	protected String doPostRequest(String baseUrl, List<NameValuePair> urlParams) {
		String responseStr = null;
		try {
			HttpPost httpPost = new HttpPost(baseUrl);
			httpPost.setEntity(new UrlEncodedFormEntity(urlParams, HTTP.UTF_8));
			httpPost.setHeader("User-Agent", YozioHelper.getInstance().getUserAgent());

			HttpResponse httpResponse = getHttpClient().execute(httpPost);

			HttpEntity entity = httpResponse.getEntity();
			StatusLine statusLine = httpResponse.getStatusLine();
			int status = statusLine.getStatusCode();

			if (status >= 400) {
				YozioHelper.log(Constants.LOG_LEVEL.INFO, "Post http status: " + Integer.toString(status));
				if (entity != null) {
					// The entity is consumed even on error so that the connection goes back to the
					// shared connection manager.
					entity.consumeContent();
				}
			} else {
				if (entity != null) {
					responseStr = EntityUtils.toString(entity);
					entity.consumeContent();
					YozioHelper.log(Constants.LOG_LEVEL.INFO, "Post response: " + responseStr);
				}
			}
		} catch (Exception e) {
			YozioHelper.log(Constants.LOG_LEVEL.ERROR, "Post request: HttpException " + e.toString());
		}
		return responseStr;
	}
}
