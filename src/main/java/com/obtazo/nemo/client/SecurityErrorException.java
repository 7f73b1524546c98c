/*
 * AsyncException fixed to the security_error_exception string resource, taking no cause.
 */
package com.obtazo.nemo.client;

import com.obtazo.nemo.R;

public class SecurityErrorException extends AsyncException {

	private static final long serialVersionUID = -552775868124801328L;

	public SecurityErrorException() {
		super(R.string.security_error_exception);
	}

}
