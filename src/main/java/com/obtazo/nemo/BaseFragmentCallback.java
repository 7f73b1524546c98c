package com.obtazo.nemo;

/**
 * Marker for callbacks that an activity must implement for its fragments.
 */
public interface BaseFragmentCallback {

}
