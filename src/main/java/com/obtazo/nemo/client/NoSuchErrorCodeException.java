/*
 * AsyncException fixed to the no_such_error_code_exception string resource, taking no cause.
 */
package com.obtazo.nemo.client;

import com.obtazo.nemo.R;

public class NoSuchErrorCodeException extends AsyncException {

	private static final long serialVersionUID = -3910693899488191307L;

	public NoSuchErrorCodeException() {
		super(R.string.no_such_error_code_exception);
	}

}
