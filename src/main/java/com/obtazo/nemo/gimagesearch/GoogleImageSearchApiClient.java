/*
 * Queries a web image search service for a keyword, one page at a time. getResponse sends a single
 * GET for PAGE_SIZE results starting at index times PAGE_SIZE and decodes the JSON into
 * GimageSearchResponseData. getData issues two such requests per page, waits for them, and
 * concatenates their results in request order, giving up to 16 items per page. From page 4 on it
 * returns an empty list without sending any request.
 */
package com.obtazo.nemo.gimagesearch;

import com.obtazo.nemo.client.ServerType;
import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.client.NetworkErrorException;
import com.obtazo.nemo.http.AsyncHttpClient;
import com.obtazo.nemo.http.NemoHttpResult;
import com.obtazo.nemo.json.SimpleJsonMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class GoogleImageSearchApiClient {

	/**
	 * Used both as the per-request result count (rsz) and as the cap on request indexes, so one
	 * keyword reaches at most 8 requests, or 64 results.
	 */
	public static final int PAGE_SIZE = 8;
	// The stand-in server when nemo.server names one (see ServerType.localServer).
	private static final String SEARCH_URL = (ServerType.localServer(null) != null ? "http://" + ServerType.localServer(null)
			: "https://ajax.googleapis.com") + "/ajax/services/search/images?";
	private AsyncHttpClient asyncHttpClient;

	public GoogleImageSearchApiClient(AsyncHttpClient client) {
		this.asyncHttpClient = client;
	}

	public IFuture<List<GimageSearch>> getData(final String keyword, final int page) {
		final List<IFuture<GimageSearchResponseData>> futures = new ArrayList<IFuture<GimageSearchResponseData>>();
		IFuture<List<GimageSearch>> result = null;

		// Each page issues two request indexes, capped at index 7. Page 0 issues requests 0 and 1,
		// page 1 issues 2 and 3, and page 3 issues 6 and 7.
		for (int pageDetailed = page * 2; pageDetailed < page * 2 + 2 && pageDetailed < PAGE_SIZE; pageDetailed++) {
			//start = pageDetailed * rsz (8)
			futures.add(getResponse(keyword, pageDetailed));
		}

		// For example, page 4 gives 8 >= 8, so an empty list is returned at once.
		if (page * 2 >= PAGE_SIZE)
			result = Futures.value(new ArrayList<GimageSearch>());
		else
			result = Futures.wait(futures.toArray(new IFuture[futures.size()])).map(input -> {
				List<GimageSearch> list = new ArrayList<GimageSearch>();
				// The combined value is read as a list of responses in the order the requests were
				// added to futures.
				List<GimageSearchResponseData> responseDatas = (List) input;
				// A reply without responseData adds nothing instead of failing the page.
				if ((responseDatas.get(0)).getResponseData() != null) {
					List<GimageSearch> actualResult = (responseDatas.get(0)).getResponseData().getResults();
					list.addAll(actualResult);
				}

				for (int i = 1; i < futures.size(); i++) {
					if ((responseDatas.get(i)).getResponseData() == null)
						continue;
					List<GimageSearch> data = (responseDatas.get(i)).getResponseData().getResults();
					list.addAll(data);
				}

				return list;
			});

		return result;
	}

	public IFuture<GimageSearchResponseData> getResponse(String keyword, int page) {
		final List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("v", "1.0"));
		parameters.add(new BasicNameValuePair("q", keyword));
		// For example, request index 3 sends start=24, asking for results 24 through 31.
		parameters.add(new BasicNameValuePair("start", String.valueOf(page * PAGE_SIZE)));
		// Sends the device IP kept in preferences as the userip parameter.
		parameters.add(new BasicNameValuePair("userip", NemoManagers.pref.getMyIP()));
		parameters.add(new BasicNameValuePair("rsz", String.valueOf(PAGE_SIZE))); // Result Size
		parameters.add(new BasicNameValuePair("safe", "active")); // SafeSearch
		parameters.add(new BasicNameValuePair("imgsz", "medium" + "|" + "large" + "|" + "xlarge"));

		IFuture<NemoHttpResult> httpResult = asyncHttpClient.get(SEARCH_URL, parameters, Collections.emptyMap());
		return httpResult.flatMap(input -> {
			IFuture<GimageSearchResponseData> result;
			// A result that is not valid or has no content becomes a failed future carrying
			// NetworkErrorException. A JSON decoding error fails the future with the IOException
			// instead.
			if (!input.isValidWithContent())
				result = Futures.error(new NetworkErrorException());
			else
				try {
					result = Futures.value(SimpleJsonMapper.getInstance().decode(input.getContent(), GimageSearchResponseData.class));
				} catch (IOException e) {
					result = Futures.error(e);
				}
			return result;
		});
	}

}
