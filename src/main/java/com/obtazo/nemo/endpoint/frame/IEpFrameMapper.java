package com.obtazo.nemo.endpoint.frame;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns frames to and from text or streams, and reports every failure as the unchecked
 * FrameMappingException.
 */
public interface IEpFrameMapper {

    /**
     * Decode a frame from the input stream.
     *
     * @param input Input stream that contains the frame.
     * @return Decoded IEpFrame.
     * @throws FrameMappingException thrown when the input could not be transformed to it's Java object.
     */
    IEpFrame decode(InputStream input) throws FrameMappingException;

    /**
     * Decode a frame from a string.
     *
     * @param raw raw message in string.
     * @return Decoded IEpFrame.
     * @throws FrameMappingException thrown when the input could not be transformed to it's Java object.
     */
    IEpFrame decode(String raw) throws FrameMappingException;

    /**
     * Encode IEpFrame to String.
     *
     * @param frame message to encode.
     * @return Encoded message in String, never null.
     * @throws FrameMappingException thrown when the frame could not be encoded from it's Java object.
     */
    String encode(IEpFrame frame) throws FrameMappingException;

    /**
     * Encode IEpFrame into the output stream.
     *
     * @param message message to encode.
     * @param out output stream to write encoded bytes.
     * @throws FrameMappingException thrown when the frame could not be encoded from it's Java object.
     */
    void encodeInto(IEpFrame message, OutputStream out) throws FrameMappingException;

}
