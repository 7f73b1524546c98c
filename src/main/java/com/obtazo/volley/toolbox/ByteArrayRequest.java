package com.obtazo.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obtazo.future.Completer;
import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;

/**
 * GETs a URL and answers the response body as bytes.
 */
public class ByteArrayRequest extends Request<byte[]> {
    private Completer<byte[]> completer;

    public ByteArrayRequest(String url) {
        super(Method.GET, url, null);
    }

    /**
     * Adds this request to queue; the future completes with the body or fails with the VolleyError.
     */
    public IFuture<byte[]> executeAsync(RequestQueue queue) {
        completer = Futures.createCompleter();
        IFuture<byte[]> future = completer.getFuture();
        queue.add(this);
        return future;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        completer.complete(response);
    }

    @Override
    public void deliverError(VolleyError error) {
        completer.completeError(error);
    }
}
