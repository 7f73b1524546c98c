/*
 * Declares one callback for each Volley error kind that VolleyErrorDispatcher tells apart. Every
 * callback may throw, and the dispatcher lets the exception pass on to whoever called dispatch.
 */
package com.obtazo.volley.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

/**
 * One callback per kind of VolleyError; see {@link VolleyErrorDispatcher}.
 */
public interface VolleyErrorHandler {
    void handleAuthFailureError(AuthFailureError authFailureError) throws Exception;

    /**
     * Any VolleyError of no kind below.
     */
    void handleDefault(VolleyError volleyError) throws Exception;

    void handleNetworkError(NetworkError networkError) throws Exception;

    /**
     * This runs instead of handleNetworkError for no-connection failures, because the dispatcher
     * tests this narrower type first.
     */
    void handleNoConnectionError(NoConnectionError noConnectionError) throws Exception;

    void handleParseError(ParseError parseError) throws Exception;

    void handleServerError(ServerError serverError) throws Exception;

    void handleTimeoutError(TimeoutError timeoutError) throws Exception;
}
