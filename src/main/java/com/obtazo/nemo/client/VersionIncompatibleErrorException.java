/*
 * AsyncException fixed to the version_incompatible_error_exception string resource, taking no
 * cause.
 */
package com.obtazo.nemo.client;

import com.obtazo.nemo.R;

/**
 * バージョンの非互換失敗.
 */
public class VersionIncompatibleErrorException extends AsyncException {

	private static final long serialVersionUID = -8115704342831214465L;

	public VersionIncompatibleErrorException() {
		super(R.string.version_incompatible_error_exception);
	}
}
