package com.obtazo.nemo.http;

/**
 * Body and status code of one NemoHttpService request.
 */
public class NemoHttpResult {

	private final String content;
	private final int responseCode;

	public NemoHttpResult(String content, int responseCode) {
		this.content = content;
		this.responseCode = responseCode;
	}

	public String getContent() {
		return content;
	}

	/**
	 * True for a 2xx status with a non-empty body.
	 */
	public boolean isValidWithContent() {
		return responseCode >= 200 && responseCode < 300 && content != null && !content.isEmpty();
	}

	@Override
	public String toString() {
		return "NemoHttpResult{responseCode=" + responseCode + ", content=" + content + "}";
	}
}
