/*
 * AsyncException fixed to the timeout_error_exception string resource, taking no cause.
 */
package com.obtazo.nemo.client;

import com.obtazo.nemo.R;

public class TimeOutException extends AsyncException {

	private static final long serialVersionUID = 5207980789310910815L;

	public TimeOutException() {
		super(R.string.timeout_error_exception);
	}

}
