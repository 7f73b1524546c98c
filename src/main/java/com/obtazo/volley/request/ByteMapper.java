package com.obtazo.volley.request;

import java.io.IOException;

/**
 * Decodes a raw response body.
 */
public abstract class ByteMapper<T> {
    public abstract T map(byte[] data) throws IOException;
}
