/*
 * Lets a request hand back its result of type T either as a standard Future or as an IFuture.
 */
package com.obtazo.volley.request;

import com.obtazo.future.IFuture;

import java.util.concurrent.Future;

public interface Requestable<T> {
    Future<T> request();
    IFuture<T> requestAsync();
}
