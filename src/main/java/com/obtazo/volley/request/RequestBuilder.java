/*
 * Collects the parts of one request: path, query parameters, headers, method and cache flag,
 * optional JSON body, retry policy and cookie handler. Each build overload wraps a body decoder in
 * a BuiltRequest, which composes the URL once by passing this builder, as RequestInfo, to the
 * UrlComposer. request and requestAsync then queue a VolleyRequest. That request reads method,
 * cache flag and retry policy from the builder when it is created, and headers, cookies and body
 * when Volley asks. So the URL parts must be set before build, and the rest must not change while
 * requests are in flight.
 */
package com.obtazo.volley.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.RequestFuture;
import com.obtazo.future.Completer;
import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.client.mapper.ResultMapper;
import com.obtazo.nemo.util.ClientObjectMappers;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.type.TypeReference;

/**
 * Describes one request step by step, then builds it into a {@link Requestable} whose JSON or raw
 * body is decoded into T. Parameters always go in the query string; a JSON body is sent only when
 * set. A GET is sent without cache unless withHttpGetAllowCache is called.
 */
public class RequestBuilder implements RequestInfo {
    private final RequestQueue requestQueue;
    private boolean requireSecure;
    private UrlComposer urlComposer;
    private String path;
    /**
     * Insertion order is kept, so getParams lists parameters in the order they were added.
     */
    private final Map<String, String> params = new LinkedHashMap<String, String>();
    private final Map<String, String> headers = new HashMap<String, String>();
    private boolean httpPost;
    private boolean allowCache;
    private byte[] jsonBody;
    private RetryPolicy retryPolicy;
    private CookieHandler cookieHandler;
    private Request.Priority priority = Request.Priority.NORMAL;

    /**
     * requireSecure is only stored here and exposed through isRequireSecure for the composer to
     * act on.
     */
    public RequestBuilder(RequestQueue requestQueue, boolean requireSecure) {
        this.requestQueue = requestQueue;
        this.requireSecure = requireSecure;
    }

    public RequestBuilder withUrlComposer(UrlComposer urlComposer) {
        this.urlComposer = urlComposer;
        return this;
    }

    public RequestBuilder withRequireSecure(boolean requireSecure) {
        this.requireSecure = requireSecure;
        return this;
    }

    /**
     * A null value adds no header.
     */
    public RequestBuilder withAddHeader(String key, String value) {
        if (value != null) {
            headers.put(key, value);
        }
        return this;
    }

    public RequestBuilder withRetryPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    /**
     * Cookies of this handler go with the request, and cookies the server sets are stored in it.
     */
    public RequestBuilder withCookieHandler(CookieHandler cookieHandler) {
        this.cookieHandler = cookieHandler;
        return this;
    }

    public RequestBuilder withPath(String path) {
        this.path = path;
        return this;
    }

    /**
     * A POST also turns caching off; of these three method calls, the last one made wins.
     */
    public RequestBuilder withHttpPost() {
        httpPost = true;
        allowCache = false;
        return this;
    }

    public RequestBuilder withHttpGetNoCache() {
        httpPost = false;
        allowCache = false;
        return this;
    }

    public RequestBuilder withHttpGetAllowCache() {
        httpPost = false;
        allowCache = true;
        return this;
    }

    /**
     * A null value adds no parameter; a collection is sent comma-joined, an enum by its name.
     */
    public RequestBuilder withAddParam(String key, Object value) {
        // Collections are checked before enums, and anything else goes through String.valueOf.
        // Example: a list of 1, 2, 3 becomes "1,2,3", and an enum is sent by name() rather than
        // toString(). A null value matches no branch.
        if (value instanceof Collection) {
            params.put(key, StringUtils.join((Collection<?>) value, ','));
        } else if (value instanceof Enum) {
            params.put(key, ((Enum<?>) value).name());
        } else if (value != null) {
            params.put(key, String.valueOf(value));
        }
        return this;
    }

    public RequestBuilder withJsonBody(Map<String, ?> body) {
        try {
            // Serialised at once, so a body that cannot be written fails here with
            // IllegalArgumentException rather than at send time; a later call replaces it.
            jsonBody = ClientObjectMappers.getSimple().writeValueAsBytes(body);
        } catch (IOException e) {
            throw new IllegalArgumentException("body not serializable to JSON", e);
        }
        return this;
    }

    /**
     * The JSON body is bound to clazz; Void.class and an empty body give null.
     */
    public <T> Requestable<T> build(final Class<T> clazz) {
        // Void.class is tested before data is read, so a Void request never parses its body, and
        // an empty body gives null for any class.
        return new BuiltRequest<T>(data -> clazz == Void.class || data.length == 0
                ? null : ClientObjectMappers.getSimple().readValue(data, clazz));
    }

    public <T> Requestable<T> build(final TypeReference<T> typeReference) {
        return new BuiltRequest<T>(data -> data.length == 0
                ? null : ClientObjectMappers.getSimple().<T>readValue(data, typeReference));
    }

    /**
     * The JSON body is parsed untyped (maps, lists, values) and handed to mapper.
     */
    public <T> Requestable<T> build(final ResultMapper<T> mapper) {
        // The mapper receives null for an empty body, so it must accept null input.
        return new BuiltRequest<T>(data -> mapper.map(data.length == 0
                ? null : ClientObjectMappers.getSimple().readValue(data, Object.class)));
    }

    public <T> Requestable<T> build(final ByteMapper<T> mapper) {
        // The raw bytes reach the mapper unchanged, even when empty.
        return new BuiltRequest<T>(data -> mapper.map(data));
    }

    @Override
    public String getHost() {
        // This builder never takes a host or a port, so both getters give null.
        return null;
    }

    @Override
    public Integer getPort() {
        return null;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getParam(String key) {
        return params.get(key);
    }

    @Override
    public Map<String, String> getParams() {
        // A read-only view over the live map, so it also shows parameters added later.
        return Collections.unmodifiableMap(params);
    }

    @Override
    public String getHeader(String key) {
        return headers.get(key);
    }

    @Override
    public boolean isHttpPost() {
        return httpPost;
    }

    @Override
    public boolean isHttpGet() {
        return !httpPost;
    }

    @Override
    public boolean isJsonBody() {
        return jsonBody != null;
    }

    @Override
    public boolean isAllowCache() {
        return allowCache;
    }

    @Override
    public boolean isRequireSecure() {
        return requireSecure;
    }

    @Override
    public Request.Priority getPriority() {
        return priority;
    }

    private interface Decoder<T> {
        /**
         * Declared to throw Exception so Jackson and mapper failures all reach the catch in
         * parseNetworkResponse, where they become a ParseError.
         */
        T decode(byte[] data) throws Exception;
    }

    private final class BuiltRequest<T> implements Requestable<T> {
        private final Decoder<T> decoder;
        private final String url;

        BuiltRequest(Decoder<T> decoder) {
            this.decoder = decoder;
            // Composed once, from the builder's state at build time; parameters added afterwards
            // do not change this Requestable's URL.
            this.url = urlComposer.compose(RequestBuilder.this);
        }

        @Override
        public Future<T> request() {
            RequestFuture<T> future = RequestFuture.newFuture();
            // The RequestFuture serves as both listener and error listener, and knows its request
            // so that cancelling the future cancels the request. get() waits until Volley delivers
            // a result or an error.
            future.setRequest(requestQueue.add(new VolleyRequest<T>(url, decoder, future, future)));
            return future;
        }

        @Override
        public IFuture<T> requestAsync() {
            final Completer<T> completer = Futures.createCompleter();
            // The completer's complete and completeError become Volley's listener and error
            // listener, so the IFuture ends with the decoded value or the VolleyError.
            requestQueue.add(new VolleyRequest<T>(url, decoder, completer::complete, completer::completeError));
            return completer.getFuture();
        }

        @Override
        public String toString() {
            return (httpPost ? "POST " : "GET ") + url;
        }
    }

    private final class VolleyRequest<T> extends Request<T> {
        private final Decoder<T> decoder;
        private final Response.Listener<T> listener;

        VolleyRequest(String url, Decoder<T> decoder, Response.Listener<T> listener, Response.ErrorListener errorListener) {
            // The method, cache flag and retry policy are read from the builder each time a
            // request is queued; without a builder policy, Volley's default stays.
            super(httpPost ? Method.POST : Method.GET, url, errorListener);
            this.decoder = decoder;
            this.listener = listener;
            setShouldCache(allowCache);
            if (retryPolicy != null) {
                setRetryPolicy(retryPolicy);
            }
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            // The builder's headers are copied so that cookie headers never enter its shared map.
            // Each cookie header's values are joined with "; ", for example "a=1" and "b=2" become
            // "a=1; b=2", and empty lists add nothing.
            Map<String, String> requestHeaders = new HashMap<String, String>(headers);
            if (cookieHandler != null) {
                try {
                    Map<String, List<String>> cookies = cookieHandler.get(URI.create(getUrl()),
                            Collections.<String, List<String>>emptyMap());
                    for (Map.Entry<String, List<String>> cookie : cookies.entrySet()) {
                        if (!cookie.getValue().isEmpty()) {
                            requestHeaders.put(cookie.getKey(), StringUtils.join(cookie.getValue(), "; "));
                        }
                    }
                } catch (IOException e) {
                    throw new AuthFailureError("cookies not readable", e);
                }
            }
            return requestHeaders;
        }

        @Override
        public String getBodyContentType() {
            // The JSON content type is sent only with a JSON body; otherwise Volley's default
            // stays.
            return jsonBody != null ? "application/json; charset=utf-8" : super.getBodyContentType();
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            return jsonBody != null ? jsonBody : super.getBody();
        }

        @Override
        public Priority getPriority() {
            return priority;
        }

        @Override
        protected Response<T> parseNetworkResponse(NetworkResponse response) {
            try {
                if (cookieHandler != null) {
                    Map<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
                    // Volley holds one value per header name, so each is wrapped as a
                    // single-element list for CookieHandler.put.
                    for (Map.Entry<String, String> header : response.headers.entrySet()) {
                        responseHeaders.put(header.getKey(), Collections.singletonList(header.getValue()));
                    }
                    // Cookies are stored before decoding, so they are kept even when the body then
                    // fails to decode.
                    cookieHandler.put(URI.create(getUrl()), responseHeaders);
                }
                T result = decoder.decode(response.data);
                // A cache entry is built only when caching is allowed; a null entry makes Volley
                // store nothing.
                return Response.success(result, allowCache ? HttpHeaderParser.parseCacheHeaders(response) : null);
            } catch (Exception e) {
                // Any failure, including one from the cookie handler, is delivered to the error
                // listener as a ParseError.
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(T response) {
            // Hands the decoded value to the RequestFuture or to completer::complete, whichever
            // started the request.
            listener.onResponse(response);
        }
    }
}
