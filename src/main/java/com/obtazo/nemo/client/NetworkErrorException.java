/*
 * AsyncException fixed to the network_error_exception string resource, with or without an
 * underlying cause.
 */
package com.obtazo.nemo.client;

import com.obtazo.nemo.R;

public class NetworkErrorException extends AsyncException {

	private static final long serialVersionUID = -8902972602435068796L;

	public NetworkErrorException() {
		super(R.string.network_error_exception);
	}
	public NetworkErrorException(Throwable cause) {
		super(R.string.network_error_exception,cause);
	}

}
