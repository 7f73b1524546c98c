/*
 * An AsyncException whose message is the error_facebook string resource; it adds no state of its
 * own.
 */
package com.obtazo.nemo.facebook;

import com.obtazo.nemo.R;
import com.obtazo.nemo.client.AsyncException;

public class FacebookAsyncException extends AsyncException {

	private static final long serialVersionUID = -6082921621377814204L;
	
	public FacebookAsyncException() {
		super(R.string.error_facebook);
	}
	
}
