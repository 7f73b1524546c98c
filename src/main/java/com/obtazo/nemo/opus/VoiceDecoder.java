package com.obtazo.nemo.opus;

import java.nio.ShortBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import jni.opus.Opus;

public final class VoiceDecoder {

    /**
     * 8000 Hz times 20 ms gives 160 mono samples per frame.
     */
    private static final int SAMPLE_COUNT_PER_FRAME = 160;
    public static final int DECODER_SAMPLING_RATE = 8000;
    public static final int FRAME_DURATION = 20;

    /**
     * Keeps at most 10 spare buffers; offer drops any beyond that.
     */
    private final BlockingQueue<ShortBuffer> pcmSamplePool = new LinkedBlockingQueue<ShortBuffer>(10);
    private final long opusDecodePtr;


    private static OpusCodecException createOpusException(int errorCode) {
        return new OpusCodecException(errorCode, Opus.opus_strerror(errorCode));
    }

    public VoiceDecoder() throws OpusException {
        int error[] = new int[1];

        try {
            // One channel; errors come back as a negative code in error[0].
            opusDecodePtr = Opus.opus_decoder_create(DECODER_SAMPLING_RATE, 1, error);
        } catch (UnsatisfiedLinkError unsatisfiedLinkError) {
            throw new OpusException(unsatisfiedLinkError.getMessage());
        }

        if (error[0] < 0)
            throw createOpusException(error[0]);
    }

    /**
     * Be careful, the return type is a buffer exclusively belonged to {@link VoiceDecoder}. The caller doesn't really
     * hold it. when they recycle the buffer, it means they hand over the buffer to {@link VoiceDecoder}. So, after
     * recycling their previously held buffer, they should not access that buffer any more.
     */
    public ShortBuffer decode(byte[] voicePacket) throws OpusCodecException {
        // Recycled buffers must be array-backed with room for 160 samples, because the backing
        // array is written directly.
        ShortBuffer pcmSamples = pcmSamplePool.poll();
        if (pcmSamples == null)
            pcmSamples = ShortBuffer.allocate(SAMPLE_COUNT_PER_FRAME);
        else
            pcmSamples.clear();

        int sampleCount = 0;
        // A null packet tells Opus the packet was lost, so it fills the frame with concealment
        // audio.
        if (voicePacket == null)
            sampleCount = Opus.opus_decode(opusDecodePtr, null, 0, pcmSamples.array(), SAMPLE_COUNT_PER_FRAME, 0);
        else
            sampleCount =
                    Opus.opus_decode(opusDecodePtr, voicePacket, voicePacket.length, pcmSamples.array(),
                            SAMPLE_COUNT_PER_FRAME, 0);

        if (sampleCount < 0)
           throw createOpusException(sampleCount);

        // Position stays 0; the limit marks the last decoded sample.
        pcmSamples.limit(sampleCount);

        return pcmSamples;
    }

    @Override
    protected void finalize() throws Throwable {
        Opus.opus_decoder_destroy(opusDecodePtr);

        super.finalize();
    }

    public void recycle(ShortBuffer pcmAudioSamples) {
        if (pcmAudioSamples != null)
            pcmSamplePool.offer(pcmAudioSamples);
    }
}
