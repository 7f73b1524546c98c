/*
 * Checked exception that carries the string resource id of its error message and may wrap a cause;
 * each subclass here fixes its own id.
 */
package com.obtazo.nemo.client;

public class AsyncException extends Exception {

	private static final long serialVersionUID = -1482198916851599699L;
	private final int messageResId;
	public AsyncException(int messageResId) {
		super();
		this.messageResId = messageResId;
	}
	public AsyncException(int messageResId, Throwable cause) {
		super(cause);
		this.messageResId = messageResId;
	}
	public int getErrorMessageResId(){
		return messageResId;
	}
	
}
