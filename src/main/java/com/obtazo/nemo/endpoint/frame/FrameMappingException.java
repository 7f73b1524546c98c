/*
 * Unchecked exception the frame mapper throws when a frame can't be decoded or encoded, optionally
 * wrapping the cause.
 */
package com.obtazo.nemo.endpoint.frame;

public class FrameMappingException extends RuntimeException {

    private static final long serialVersionUID = -307144296039587346L;

    public FrameMappingException(String message) {
        super(message);
    }

    public FrameMappingException(String message, Throwable cause) {
        super(message, cause);
    }

}
