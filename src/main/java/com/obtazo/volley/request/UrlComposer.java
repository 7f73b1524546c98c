package com.obtazo.volley.request;

/**
 * Turns the description of a request into the URL it is sent to.
 */
public interface UrlComposer {
    String compose(RequestInfo requestInfo);
}
