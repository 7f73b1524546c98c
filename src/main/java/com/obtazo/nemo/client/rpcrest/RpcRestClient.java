/*
 * Sends RPC requests over HTTP through a Volley queue and turns Volley failures into the client's
 * own exception types. Each call runs a caller-supplied RequestConfig against a fresh
 * RequestBuilder. That builder carries the shared URL composer, cookie store, access-token header
 * and retry policy. execute blocks for the result, while executeWithFuture returns a future.
 * Failures on either path go through handleVolleyError, which feeds the error to the static
 * adapter and passes a thrown AsyncException or DomainException on to the caller; anything it
 * cannot classify ends as UnknownException.
 */
package com.obtazo.nemo.client.rpcrest;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.Constants;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.client.InterruptedErrorException;
import com.obtazo.nemo.client.NetworkErrorException;
import com.obtazo.nemo.client.PlatformErrorException;
import com.obtazo.nemo.client.SecurityErrorException;
import com.obtazo.nemo.client.SyntaxErrorException;
import com.obtazo.nemo.client.TimeOutException;
import com.obtazo.nemo.client.UnknownException;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.ExceptionMappingException;
import com.obtazo.nemo.model.JacksonDomainExceptionMapper;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.Pref;
import com.obtazo.volley.request.RequestBuilder;
import com.obtazo.volley.request.Requestable;
import com.obtazo.volley.request.UrlComposer;
import com.obtazo.volley.request.VolleyErrorDispatcher;
import com.obtazo.volley.request.VolleyErrorHandler;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class RpcRestClient {
    private static final Logger logger = Logger.getInstanceForNetwork();
    /**
     * Maps each Volley error subtype to a client exception by throwing it; every handler ends in a
     * throw, so none returns normally.
     */
    private static final VolleyErrorHandler volleyErrorExceptionAdapter = new VolleyErrorHandler() {

        @Override
        public void handleAuthFailureError(AuthFailureError authFailureError) throws SecurityErrorException {
            throw new SecurityErrorException();
        }

        @Override
        public void handleDefault(VolleyError volleyError) throws UnknownException {
            throw new UnknownException();
        }

        @Override
        public void handleNetworkError(NetworkError networkError) throws NetworkErrorException {
            throw new NetworkErrorException();
        }

        @Override
        public void handleNoConnectionError(NoConnectionError noConnectionError) throws NetworkErrorException {
            throw new NetworkErrorException();
        }

        @Override
        public void handleParseError(ParseError parseError) throws SyntaxErrorException {
            throw new SyntaxErrorException();
        }

        @Override
        public void handleServerError(ServerError serverError) throws PlatformErrorException, DomainException, SyntaxErrorException {
            NetworkResponse networkResponse = serverError.networkResponse;
            // A 400 response carries a domain error as a JSON body, so only this status is
            // decoded.
            if (networkResponse.statusCode == 400) {
                String errorBody;
                try {
                    errorBody = new String(networkResponse.data, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new SyntaxErrorException();
                }
                try {
                    // decode returns the domain exception parsed from the body, which is thrown as
                    // is; a body it cannot map is logged raw and reported as a syntax error.
                    throw JacksonDomainExceptionMapper.getInstance().decode(errorBody);
                } catch (ExceptionMappingException e) {
                    logger.error("status 400 but not domain exception: raw body:" + errorBody);
                    throw new SyntaxErrorException();
                }
            } else if (networkResponse.statusCode > 400 && networkResponse.statusCode < 500) {
                throw new SyntaxErrorException();
            } else {
                throw new PlatformErrorException();
            }
        }

        @Override
        public void handleTimeoutError(TimeoutError timeoutError) throws TimeOutException {
            throw new TimeOutException();
        }

    };

    private final Pref pref;
    private final UrlComposer urlComposer;
    /**
     * One CookieManager per client, so cookies set by a response are sent with later requests
     * built by this instance.
     */
    private final CookieHandler cookieHandler;
    private final RequestQueue requestQueue;

    /**
     * Uses a disk cache in cacheDir and five network dispatcher threads; the queue is started here
     * so requests added later are processed.
     */
    private static RequestQueue createRpcRequestQueue(File cacheDir) {
        HttpStack stack = new HurlStack();
        Network network = new BasicNetwork(stack);
        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir), network, 5);
        queue.start();
        logger.info("rpc rest client volley queue started");
        return queue;
    }

    public RpcRestClient(Pref pref, File cacheDir) {
        this(pref, cacheDir, new RpcRestUrlComposer(Constants.SERVER_TYPE));
    }

    /**
     * Package-private so another UrlComposer can be supplied; each instance creates and starts its
     * own queue and threads.
     */
    RpcRestClient(Pref pref, File cacheDir, UrlComposer urlComposer) {
        this.pref = pref;
        this.urlComposer = urlComposer;
        this.cookieHandler = new CookieManager();
        this.requestQueue = createRpcRequestQueue(cacheDir);
    }

    /**
     * Clears only the response cache of this queue; the cookie store is kept.
     */
    public void evictAll() {
        requestQueue.getCache().clear();
    }

    /**
     * Called for every request, so the access token is read from Pref each time and a changed
     * token applies to the next call.
     */
    private RequestBuilder builder() {
        // 30 s socket timeout, zero retries and backoff multiplier 1, so each request gets a
        // single attempt.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(30000, 0, 1);
        return new RequestBuilder(requestQueue, false)
                .withUrlComposer(urlComposer)
                .withRequireSecure(true)
                .withAddHeader("X-CUBIE-RPC-ACCESS-TOKEN", pref.findRpcAccessToken())
                .withRetryPolicy(retryPolicy)
                .withCookieHandler(this.cookieHandler);
    }

    /**
     * Lets the caller turn the preconfigured builder into a Requestable of its result type.
     */
    public static interface RequestConfig<T> {
        public Requestable<T> config(RequestBuilder builder);
    }

    public <T> IFuture<T> executeWithFuture(RequestConfig<T> requestConfig) {
        final Requestable<T> requestable = requestConfig.config(builder());
        logger.debugFormat("RpcRestClient async: %s", requestable);
        // A VolleyError is mapped and the thrown exception becomes the failed future.
        return requestable.requestAsync().flatMapError(Exception.class, o -> {
            Exception e = o;
            logger.error("volley rpc request error:" + requestable);
            if (e instanceof VolleyError) {
                try {
                    handleVolleyError((VolleyError) e);
                } catch (Exception e1) {
                    return Futures.error(e1);
                }
            }
            // Reached when the error is not a VolleyError or handleVolleyError returned without
            // throwing.
            logger.error("unexpected rpc volley request async exception", e);
            return Futures.error(new UnknownException());
        });
    }

    public <T> T execute(RequestConfig<T> requestConfig) throws AsyncException, DomainException {
        final Requestable<T> requestable = requestConfig.config(builder());
        try {
            logger.debugFormat("RpcRestClient sync: %s", requestable);
            // Blocks up to 30 s; interruption maps to InterruptedErrorException and the wait
            // running out maps to TimeOutException.
            return requestable.request().get(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.error("Interrupted volley rpc request:" + requestable);
            throw new InterruptedErrorException();
        } catch (TimeoutException e) {
            logger.error("volley rpc request timeout:" + requestable);
            throw new TimeOutException();
        } catch (ExecutionException e) {
            // The Volley failure arrives wrapped in ExecutionException; a classified error is
            // thrown from handleVolleyError, so the UnknownException below is thrown only when it
            // could not be classified.
            Throwable cause = e.getCause();
            if (cause instanceof VolleyError) {
                logger.error("volley rpc request error:" + requestable);
                handleVolleyError((VolleyError) cause);
            } else {
                logger.error("unexpected rpc volley request execution exception", cause);
            }
            throw new UnknownException();
        }
    }

    /**
     * Rethrows only AsyncException and DomainException from the dispatch; any other exception is
     * logged and the method returns normally, leaving the caller to report UnknownException.
     */
    private void handleVolleyError(VolleyError volleyError) throws AsyncException, DomainException {
        try {
            new VolleyErrorDispatcher(volleyErrorExceptionAdapter).dispatch(volleyError);
        } catch (Exception e) {
            if (e instanceof AsyncException) {
                throw (AsyncException) e;
            } else if (e instanceof DomainException) {
                throw (DomainException) e;
            }
            logger.error("could not handle volley error", volleyError);
        }
    }

}
