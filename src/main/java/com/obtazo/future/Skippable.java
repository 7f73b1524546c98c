package com.obtazo.future;

/**
 * Something whose pending work can be dropped: after skipAll no further callback of it, or of
 * what was chained after it, runs.
 */
public interface Skippable {
	void skipAll();
}
