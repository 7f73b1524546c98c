/*
 * Contract for turning a raw decoded result object into a typed value T.
 */
package com.obtazo.nemo.client.mapper;

public interface ResultMapper<T> {
    T map(final Object result);
}
