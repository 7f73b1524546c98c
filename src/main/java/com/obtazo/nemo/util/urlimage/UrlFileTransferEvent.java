package com.obtazo.nemo.util.urlimage;

/**
 * Transfer lifecycle: ADD, then START, PROGRESS possibly many times, ending in COMPLETE or FAIL.
 */
public enum UrlFileTransferEvent {
	/**
	 * event fired when the transfer is added
	 */
	ADD,
	/**
	 * event fired when the transfer is start to download/upload
	 */
	START,
	/**
	 * event fired when the progress of the transfer is changed
	 */
	PROGRESS,
	/**
	 * event fired when the transfer is complete
	 */
	COMPLETE,
	/**
	 * event fired when the transfer is fail
	 */
	FAIL
}
