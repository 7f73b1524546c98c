/*
 * Checked exception for failed Facebook RPC calls; each of its four constructors forwards to the
 * matching Exception constructor.
 */
package com.obtazo.nemo.facebook;

public class FacebookRpcException extends Exception {

	private static final long serialVersionUID = -6082921621377814204L;

	public FacebookRpcException() {
		super();
	}

	public FacebookRpcException(String detailMessage) {
		super(detailMessage);
	}

	public FacebookRpcException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public FacebookRpcException(Throwable throwable) {
		super(throwable);
	}
	
}
