/*
 * Calls the YouTube Data API v3 and the query-suggestion endpoint through the shared
 * AsyncHttpClient, and returns futures. Feed and search calls start from getParameters, add their
 * own endpoint fields, and go through getResponse, which decodes the body into
 * YoutubeResponseData. Suggestions take a separate path and are parsed by
 * getSuggestionsByGoogleResult. Both base URLs are fixed once, when the class loads.
 */
package com.obtazo.nemo.youtube;

import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.client.NetworkErrorException;
import com.obtazo.nemo.client.ServerType;
import com.obtazo.nemo.http.AsyncHttpClient;
import com.obtazo.nemo.http.NemoHttpResult;
import com.obtazo.nemo.json.SimpleJsonMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class YoutubeApiClient {

	// Both hosts are the stand-in server when nemo.server names one (see ServerType.localServer).
	private static final String URL = ServerType.localServer(null) != null ? "http://" + ServerType.localServer(null) + "/youtube/v3/" : "https://www.googleapis.com/youtube/v3/";
	private static final String SUGGEST_URL = "http://" + ServerType.localServer("suggestqueries.google.com") + "/complete/search";

	private static final String GOOGLE_API_KEY_BROWSER = "YOUR_GOOGLE_API_KEY";

	/**
	 * Maps each category to the numeric id sent as videoCategoryId; All sends 0.
	 */
	public static enum Category {
		All(0),
		Music(10),
		Film(1),
		Sports(17);

		private int categoryId;

		private Category(int categoryId) {
			this.categoryId = categoryId;
		}
	}

	private final AsyncHttpClient asyncHttpClient;

	public YoutubeApiClient(AsyncHttpClient asyncHttpClient) {
		this.asyncHttpClient = asyncHttpClient;
	}

	/**
	 * The region comes from the device's default locale, and US is used when that locale has no
	 * country, so regionCode is never blank.
	 */
	private String getRegionCode() {
		String countryCode = Locale.getDefault().getCountry();
		if (StringUtils.isBlank(countryCode)) {
			countryCode = "US";
		}

		return countryCode;
	}

	/**
	 * Each call builds a fresh mutable list, so callers can append their own fields safely.
	 * pageToken is sent only for a non-blank token, so a first-page request leaves it out.
	 */
	private List<BasicNameValuePair> getParameters(String nextPageToken, int maxResults) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("key", GOOGLE_API_KEY_BROWSER));

		if (!StringUtils.isBlank(nextPageToken)) {
			params.add(new BasicNameValuePair("pageToken", String.valueOf(nextPageToken)));
		}

		params.add(new BasicNameValuePair("maxResults", String.valueOf(maxResults)));
		params.add(new BasicNameValuePair("regionCode", getRegionCode()));

		return params;
	}

	/**
	 * Chains decoding onto the HTTP future. A result that is not valid with content fails with
	 * NetworkErrorException, and a decode IOException becomes the future's error instead of being
	 * thrown.
	 */
	private IFuture<YoutubeResponseData> getResponse(String urlSuffix, List<BasicNameValuePair> parameters) {
		IFuture<NemoHttpResult> future = asyncHttpClient.get(urlSuffix, parameters, Collections.<String, String> emptyMap());
		return future.flatMap(result -> {
			IFuture<YoutubeResponseData> responseFuture;

			if (!result.isValidWithContent()) {
				responseFuture = Futures.error(new NetworkErrorException());
			} else {
				try {
					YoutubeResponseData data = SimpleJsonMapper.getInstance().decode(result.getContent(), YoutubeResponseData.class);
					responseFuture = Futures.value(data);
				} catch (IOException e) {
					responseFuture = Futures.error(e);
				}
			}

			return responseFuture;
		});
	}

	/**
	 * Requests the most-popular chart for the category in the device region. For example, Music
	 * with a null token and 20 results sends videoCategoryId=10 and maxResults=20, with no
	 * pageToken.
	 */
	public IFuture<YoutubeResponseData> getStandardFeed(Category category, String nextPageToken, int maxResults) {
		List<BasicNameValuePair> params = getParameters(nextPageToken, maxResults);
		params.add(new BasicNameValuePair("part", "snippet,contentDetails"));
		params.add(new BasicNameValuePair("chart", "mostPopular"));
		params.add(new BasicNameValuePair("videoCategoryId", Integer.toString(category.categoryId)));

		return getResponse(URL + "videos", params);
	}

	/**
	 * Expects a reply shaped like prefix(json). The lazy regex drops everything up to the first
	 * parenthesis and also the final one. Element 1 then lists entries whose first item is the
	 * suggestion text. For example, f(["cat",[["cat videos",0],["cat fails",0]]]) yields [cat
	 * videos, cat fails].
	 */
	public static List<String> getSuggestionsByGoogleResult(String googleResult) throws JSONException {
		List<String> suggestions = new ArrayList<String>();
		String s = googleResult.replaceAll("^.*?\\(", "").replaceAll("\\)$", "");
		JSONArray items = new JSONArray(s).getJSONArray(1);
		for (int i = 0; i < items.length(); i++) {
			suggestions.add(items.getJSONArray(i).getString(0));
		}

		return suggestions;
	}

	/**
	 * A blank key returns an already-completed empty list without sending a request. Otherwise, an
	 * HTTP failure becomes NetworkErrorException and a parse failure becomes the JSONException,
	 * both delivered as future errors.
	 */
	public IFuture<List<String>> getSuggestions(String key) {
		IFuture<List<String>> futureSuggestions;

		if (StringUtils.isBlank(key)) {
			futureSuggestions = Futures.value(Collections.<String> emptyList());
		} else {
			List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
			parameters.add(new BasicNameValuePair("client", "youtube"));
			parameters.add(new BasicNameValuePair("ds", "yt"));
			parameters.add(new BasicNameValuePair("q", key));

			IFuture<NemoHttpResult> futureResult = asyncHttpClient.get(SUGGEST_URL, parameters, Collections.<String, String> emptyMap());
			futureSuggestions = futureResult.flatMap(result -> {
				IFuture<List<String>> suggestionsFuture;

				if (!result.isValidWithContent()) {
					suggestionsFuture = Futures.error(new NetworkErrorException());
				} else {
					try {
						List<String> suggestions = getSuggestionsByGoogleResult(result.getContent());
						suggestionsFuture = Futures.value(suggestions);
					} catch (JSONException e) {
						suggestionsFuture = Futures.error(e);
					}
				}

				return suggestionsFuture;
			});
		}

		return futureSuggestions;
	}

	/**
	 * Searches only videos, using the snippet part. The key is sent as given and is not checked
	 * for blank.
	 */
	public IFuture<YoutubeResponseData> searchVideos(String key, String nextPageToken, int maxResults) {
		List<BasicNameValuePair> params = getParameters(nextPageToken, maxResults);
		params.add(new BasicNameValuePair("q", key));
		params.add(new BasicNameValuePair("part", "snippet"));
		params.add(new BasicNameValuePair("type", "video"));

		return getResponse(URL + "search", params);
	}
}
