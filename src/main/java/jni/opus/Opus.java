/*
 * Native bindings to the Opus audio codec. The create calls return an encoder or decoder handle as
 * a long and report an error code through the first element of the int[] argument. That handle is
 * passed to encode, decode and ctl, and it has to be released with the matching destroy call.
 */
package jni.opus;

public class Opus {
    public static final int OPUS_APPLICATION_VOIP = 2048;
    public static final int OPUS_APPLICATION_AUDIO = 2049;
    public static final int OPUS_APPLICATION_RESTRICTED_LOWDELAY = 2051;

    /**
     * Request codes for opus_encoder_ctl, each set with one int value.
     */
    public static final int OPUS_SET_INBAND_FEC_REQUEST = 4012;
    public static final int OPUS_SET_PACKET_LOSS_PERC_REQUEST = 4014;
    public static final int OPUS_SET_DTX_REQUEST = 4016;

    public static native String opus_strerror(int error);

    public static native long opus_encoder_create(int Fs, int channels, int application, int[] error);

    public static native int opus_encode(long enc, short[] pcm, int frame_size, byte[] data, int max_data_bytes);

    public static native int opus_encoder_ctl(long enc, int request, int value);

    public static native void opus_encoder_destroy(long enc);

    public static native long opus_decoder_create(int Fs, int channels, int[] error);

    public static native int opus_decode(long decoder, byte[] data, int decoder_buffer, short[] pcm, int frame_size, int decode_fec);

    public static native void opus_decoder_destroy(long decoder);
}
