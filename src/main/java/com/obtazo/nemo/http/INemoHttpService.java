/*
 * Blocking HTTP calls that send name-value pairs and headers to a URL and return the response body
 * together with its status code.
 */
package com.obtazo.nemo.http;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public interface INemoHttpService {
    NemoHttpResult get(String url, List<? extends NameValuePair> pairList, Map<String, String> headers) throws IOException;
    NemoHttpResult post(String url, List<? extends NameValuePair> pairList, Map<String, String> headers) throws IOException;
}
