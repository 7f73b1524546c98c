/*
 * AsyncException fixed to the platform_error_exception string resource, taking no cause.
 */
package com.obtazo.nemo.client;

import com.obtazo.nemo.R;

public class PlatformErrorException extends AsyncException {

	private static final long serialVersionUID = 4068103094074156416L;

	public PlatformErrorException() {
		super(R.string.platform_error_exception);
	}

}
