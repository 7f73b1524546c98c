/*
 * AsyncException fixed to the unknown_exception string resource, taking no cause.
 */
package com.obtazo.nemo.client;

import com.obtazo.nemo.R;

public class UnknownException extends AsyncException {

	private static final long serialVersionUID = 6809193141389826451L;

	public UnknownException() {
		super(R.string.unknown_exception);
	}
}
