/*
 * AsyncException fixed to the interrupted_error_exception string resource, taking no cause.
 */
package com.obtazo.nemo.client;

import com.obtazo.nemo.R;

public class InterruptedErrorException extends AsyncException {
    private static final long serialVersionUID = -7347643001892636630L;

    public InterruptedErrorException() {
        super(R.string.interrupted_error_exception);
    }
}
