/*
 * Mount and unmount states, plus a constant action name string.
 */
package com.obtazo.nemo.storage;

public enum MediaMountEvent {
	MOUNT, UNMOUNT;
	
	public static final String ACTION_NAME = "com.obtazo.nemo.storage.MediaMountEvent";
	
}
