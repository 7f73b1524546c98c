package com.obtazo.nemo.iab;

/**
 * A failed billing operation, carrying its IabResult.
 */
public class IabException extends Exception {
	private final IabResult result;

	public IabException(IabResult result) {
		super(result.getMessage());
		this.result = result;
	}

	public IabResult getResult() {
		return result;
	}
}
