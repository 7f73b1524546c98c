/*
 * Routes a VolleyError to one VolleyErrorHandler callback by testing its runtime type in a fixed
 * order. Anything unmatched goes to handleDefault, and any exception the handler throws passes on
 * to the caller of dispatch.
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
 * Hands a VolleyError to the handler method of its most specific kind.
 */
public class VolleyErrorDispatcher {
    private final VolleyErrorHandler handler;

    public VolleyErrorDispatcher(VolleyErrorHandler handler) {
        this.handler = handler;
    }

    public void dispatch(VolleyError volleyError) throws Exception {
        if (volleyError instanceof AuthFailureError) {
            handler.handleAuthFailureError((AuthFailureError) volleyError);
        } else if (volleyError instanceof NoConnectionError) {
            handler.handleNoConnectionError((NoConnectionError) volleyError);
        } else if (volleyError instanceof NetworkError) {
            handler.handleNetworkError((NetworkError) volleyError);
        } else if (volleyError instanceof ParseError) {
            handler.handleParseError((ParseError) volleyError);
        } else if (volleyError instanceof ServerError) {
            handler.handleServerError((ServerError) volleyError);
        } else if (volleyError instanceof TimeoutError) {
            handler.handleTimeoutError((TimeoutError) volleyError);
        } else {
            handler.handleDefault(volleyError);
        }
    }
}
