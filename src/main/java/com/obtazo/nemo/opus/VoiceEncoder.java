/*
 * Compresses single frames of mono 8 kHz PCM into Opus packets through native calls. The native
 * encoder is created in the constructor and destroyed in finalize. Output buffers come from a pool
 * bounded at ten and are reused once callers hand them back through recycle, so a steady
 * encode-and-recycle cycle allocates no new buffers.
 */
package com.obtazo.nemo.opus;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import jni.opus.Opus;

public final class VoiceEncoder {

    private static final int ENCODING_BUFFER_MAX_LENGTH = 4000;
    public static final int ENCODER_SAMPLING_RATE = 8000;

    private final BlockingQueue<ByteBuffer> packetBufferPool = new LinkedBlockingQueue<ByteBuffer>(10);

    private final long opusEncodePtr;

    private static void allowPacketLoss(long opusEncode, int percent) {
        Opus.opus_encoder_ctl(opusEncode, Opus.OPUS_SET_PACKET_LOSS_PERC_REQUEST, percent);
    }

    private static OpusCodecException createOpusException(int errorCode) {
        return new OpusCodecException(errorCode, Opus.opus_strerror(errorCode));
    }

    private static void enableDTX(long opusEncode) {
        Opus.opus_encoder_ctl(opusEncode, Opus.OPUS_SET_DTX_REQUEST, 1);
    }

    private static void enableFEC(long opusEncode) {
        Opus.opus_encoder_ctl(opusEncode, Opus.OPUS_SET_INBAND_FEC_REQUEST, 1);
    }

    /**
     * A missing native library becomes OpusException, and a negative creation code becomes
     * OpusCodecException. After that the encoder is set to VoIP mode with 30 percent expected
     * packet loss and with DTX enabled.
     */
    public VoiceEncoder() throws OpusException {
        int error[] = new int[1];
        try {
            opusEncodePtr = Opus.opus_encoder_create(ENCODER_SAMPLING_RATE, 1, Opus.OPUS_APPLICATION_VOIP, error);
        } catch (UnsatisfiedLinkError unsatisfiedLinkError) {
            throw new OpusException(unsatisfiedLinkError.getMessage());
        }

        if (error[0] < 0)
           throw createOpusException(error[0]);

        allowPacketLoss(opusEncodePtr, 30);
        enableDTX(opusEncodePtr);
    }

    /**
     * Be careful, the return type is a buffer exclusively belonged to {@link VoiceEncoder}. The caller doesn't really
     * hold it. When they recycle the buffer, it means they hand over the buffer to {@link VoiceEncoder}. So, after
     * recycling their previously held buffer, they should not access that buffer any more.
     */
    public ByteBuffer encode(short[] pcmSamplesOfSingleFrame) throws OpusCodecException {
        // A pooled buffer is cleared to reset its position and limit; a new one gets 4000 bytes,
        // the same maximum size passed to opus_encode.
        ByteBuffer packetBuffer = packetBufferPool.poll();
        if (packetBuffer == null)
            packetBuffer = ByteBuffer.allocate(ENCODING_BUFFER_MAX_LENGTH);
        else
            packetBuffer.clear();

        int compressedSize = 0;
        // The sample count passed is the whole array length, so the array must hold exactly one
        // frame; a negative result is an Opus error code.
        compressedSize =
                Opus.opus_encode(opusEncodePtr, pcmSamplesOfSingleFrame, pcmSamplesOfSingleFrame.length,
                        packetBuffer.array(), ENCODING_BUFFER_MAX_LENGTH);

        if (compressedSize < 0)
            throw createOpusException(compressedSize);

        // Position stays at 0 and the limit marks the end of the packet; a 38-byte packet gives
        // limit 38, so readers see only the packet bytes.
        packetBuffer.limit(compressedSize);

        return packetBuffer;
    }

    @Override
    protected void finalize() throws Throwable {
        Opus.opus_encoder_destroy(opusEncodePtr);

        super.finalize();
    }

    /**
     * Null is ignored. If the pool already holds ten buffers, offer drops this one without error.
     */
    public void recycle(ByteBuffer voicePacket) {
        if (voicePacket != null)
            packetBufferPool.offer(voicePacket);
    }
}
