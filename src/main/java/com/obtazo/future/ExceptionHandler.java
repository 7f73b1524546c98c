package com.obtazo.future;

import android.util.Log;

/**
 * Receives the exceptions of a future chain that no listener took.
 */
class ExceptionHandler {
	private static final String TAG = "Futures";

	/**
	 * A future failed and nothing was attached to it.
	 */
	public void handleUncaught(Exception exception) {
		Log.e(TAG, "uncaught exception in future", exception);
	}

	/**
	 * original was lost because a whenComplete callback threw masking.
	 */
	public void handleMasked(Exception original, Exception masking) {
		Log.w(TAG, "exception in future masked by " + masking, original);
	}
}
