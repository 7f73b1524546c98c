/*
 * Callback run when the user taps a row's show-more tile.
 */
package com.obtazo.nemo.share;

public interface OnShowMoreClickListener {

	void onMore();
}
