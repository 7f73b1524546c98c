package com.obtazo.nemo.opus;

/**
 * Error code returned by an Opus encode, decode or create call, with its opus_strerror text.
 */
public class OpusCodecException extends OpusException {

    private static final long serialVersionUID = -2203961146025877916L;
    private final int errorCode;

    public OpusCodecException(int errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
