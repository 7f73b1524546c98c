/*
 * Describes an HTTP request sent through Volley: where it goes, what it carries, and how it should
 * be sent, cached and prioritized. The port is boxed, so an implementation can leave it null.
 */
package com.obtazo.volley.request;

import com.android.volley.Request;

import java.util.Map;

public interface RequestInfo {
    String getHost();

    Integer getPort();

    String getPath();

    String getParam(String key);

    Map<String, String> getParams();

    String getHeader(String key);

    boolean isHttpPost();

    boolean isHttpGet();

    boolean isJsonBody();

    boolean isAllowCache();

    boolean isRequireSecure();

    Request.Priority getPriority();
}
