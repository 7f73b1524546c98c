/*
 * AsyncException fixed to the syntax_error_exception string resource, taking no cause.
 */
package com.obtazo.nemo.client;

import com.obtazo.nemo.R;

public class SyntaxErrorException extends AsyncException {

	private static final long serialVersionUID = -3947894506121550376L;

	public SyntaxErrorException() {
		super(R.string.syntax_error_exception);
	}

}
