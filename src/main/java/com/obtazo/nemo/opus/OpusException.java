/*
 * Checked exception for Opus setup failures, such as the native library failing to link.
 */
package com.obtazo.nemo.opus;

public class OpusException extends Exception {

    private static final long serialVersionUID = 5867973988501823342L;

    public OpusException(String errorMessage) {
        super(errorMessage);
    }
}
