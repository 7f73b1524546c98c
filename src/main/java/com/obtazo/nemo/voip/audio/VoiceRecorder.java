/*
 * Records 8000 Hz PCM in 20 ms frames through a PcmAudioRecorder and encodes each frame into a
 * voice packet for the listener. Frames arrive on the recorder's worker thread, so encoding and
 * the listener call run there. Each encoded buffer is handed back to the encoder as soon as the
 * listener returns.
 */
package com.obtazo.nemo.voip.audio;

import com.obtazo.nemo.opus.OpusCodecException;
import com.obtazo.nemo.opus.VoiceEncoder;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.voip.event.EventSink;
import com.obtazo.nemo.voip.event.VoipEvent;
import com.obtazo.nemo.voip.event.VoipExceptionEvent;

import java.nio.ByteBuffer;

/**
 * responsible for recording voice from microphone and encoding as voice packet
 */
public class VoiceRecorder {
	private static final Logger logger = Logger.getInstance(VoiceRecorder.class);

	private final VoiceEncoder voiceEncoder;
	private final PcmAudioRecorder pcmAudioRecorder;
	private final RecordedVoicePacketListener recordedVoicePacketListener;
	private final EventSink<VoipEvent> eventSink;

	public VoiceRecorder(VoiceEncoder voiceEncoder,
			RecordedVoicePacketListener recordedVoicePacketListener,
			EventSink<VoipEvent> eventSink) {
		this.voiceEncoder = voiceEncoder;
		this.recordedVoicePacketListener = recordedVoicePacketListener;
		this.eventSink = eventSink;
		// 8000 Hz with 20 ms frames gives 8000 * 20 / 1000 = 160 samples in each frame passed to
		// onPcmFrame.
		this.pcmAudioRecorder = new PcmAudioRecorder(8000,
				20, new EncodeAsVoicePacket(), eventSink);
	}

	public void destroySync() {
		this.pcmAudioRecorder.destroySync();
	}

	public boolean initializeSync() {
		return this.pcmAudioRecorder.initializeSync();
	}

	/**
	 * encode each pcm frame data as voice packet byte array
	 */
	private class EncodeAsVoicePacket implements PcmAudioRecorder.RecordedPcmFrameListener {
		@Override
		public void onPcmFrame(short[] oneFramePcmSamples) {
			ByteBuffer voicePacket = null;
			try {
				voicePacket = voiceEncoder.encode(oneFramePcmSamples);
				// An encoder result with nothing between position and limit is logged and not
				// sent.
				if (voicePacket.limit() == voicePacket.position()) {
					logger.warn("zero voice packet encoded");
				} else {
					recordedVoicePacketListener.onVoicePacket(voicePacket);
				}
			} catch (OpusCodecException e) {
				logger.error("onPcmFrame", e);
				eventSink.offer(new VoipExceptionEvent(VoipEvent.Type.OPUS_CODEC_EXCEPTION, e));
			} finally {
				// Runs on success and failure alike; voicePacket is still null if encode threw,
				// and the listener must not keep the buffer past its own call.
				voiceEncoder.recycle(voicePacket);
			}
		}
	}

	/**
	 * callback when voice packet was encoded as byte array
	 */
	public interface RecordedVoicePacketListener {
		void onVoicePacket(ByteBuffer voicePacket);
	}
}
