/*
 * Wraps one result value; this base class reports isError as false, and subclasses override that.
 */
package com.obtazo.nemo.client;

public class ServiceResult<T> {
    T result;

    public ServiceResult(T result) {
        super();
        this.result = result;
    }

    public T getResult() {
        return result;
    }

    public boolean isError() {
        return false;
    }
}
