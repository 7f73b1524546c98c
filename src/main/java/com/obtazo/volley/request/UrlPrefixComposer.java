/*
 * Builds a request URL from a prefix that the subclass picks for each request, then the request's
 * path, then each parameter as an encoded key=value pair. A null path is skipped, so the prefix
 * alone starts the query.
 */
package com.obtazo.volley.request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Composes prefix + path + query string; the prefix is chosen per request by the subclass.
 */
public abstract class UrlPrefixComposer implements UrlComposer {

    protected abstract String createUrlPrefix(RequestInfo requestInfo);

    @Override
    public String compose(RequestInfo requestInfo) {
        StringBuilder url = new StringBuilder(createUrlPrefix(requestInfo));
        if (requestInfo.getPath() != null) {
            url.append(requestInfo.getPath());
        }
        // The first parameter gets '?' and later ones '&'. For example, a=1 and b=2 give
        // prefix+path+"?a=1&b=2" in the map's iteration order. With no parameters, no '?' is
        // added.
        char separator = '?';
        for (Map.Entry<String, String> param : requestInfo.getParams().entrySet()) {
            url.append(separator).append(encode(param.getKey())).append('=').append(encode(param.getValue()));
            separator = '&';
        }
        return url.toString();
    }

    /**
     * Form encoding turns a space into '+' and escapes '&', '=' and '?', so a value cannot break
     * the query.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
