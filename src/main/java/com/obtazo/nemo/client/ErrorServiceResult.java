/*
 * ServiceResult holding an Exception whose isError is true, letting callers tell failures from
 * plain results.
 */
package com.obtazo.nemo.client;

public class ErrorServiceResult extends ServiceResult<Exception> {
    public ErrorServiceResult(Exception result) {
        super(result);
    }

    @Override
    public Exception getResult() {
        return result;
    }

    @Override
    public boolean isError() {
        return true;
    }
}
