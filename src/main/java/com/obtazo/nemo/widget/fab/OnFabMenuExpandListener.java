/*
 * Callback for when a floating action button menu collapses or expands.
 */
package com.obtazo.nemo.widget.fab;

public interface OnFabMenuExpandListener {

	void onCollapse();

	void onExpand();
}
