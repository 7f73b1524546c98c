/*
 * Holds the decoded JSON of one image search reply, whose responseData object carries the list of
 * results.
 */
package com.obtazo.nemo.gimagesearch;

import java.util.List;

/**
 * GIMAGE search response data
 */
public class GimageSearchResponseData {

	private ResponseData responseData;

	public void setResponseData(ResponseData responseData) {
		this.responseData = responseData;
	}

	public ResponseData getResponseData() {
		return responseData;
	}

	/**
	 * False when responseData is absent or its results list is empty.
	 */
	public boolean hasContent() {
		return responseData != null && !getResponseData().getResults().isEmpty();
	}

	public static class ResponseData {
		private List<GimageSearch> results;

		public final List<GimageSearch> getResults() {
			return results;
		}

		public final void setResults(List<GimageSearch> items) {
			results = items;
		}
	}

}
