/*
 * Decodes incoming voice packets and passes the PCM to a PcmAudioPlayer running at 8000 Hz with 20
 * ms frames. Buffers that reach the player return to the decoder through the played-listener, and
 * decoded buffers that are never played are recycled at the end of playVoicePacket. A 100-slot
 * ring records which recent packets were skipped because the player asked to drop, and
 * calcPacketDropPercent reads it.
 */
package com.obtazo.nemo.voip.audio;

import com.obtazo.nemo.opus.OpusCodecException;
import com.obtazo.nemo.opus.VoiceDecoder;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.voip.event.EventSink;
import com.obtazo.nemo.voip.event.VoipEvent;
import com.obtazo.nemo.voip.event.VoipExceptionEvent;

import java.nio.ShortBuffer;

/**
 * responsible for playing single voice packet that is associated with a recorded pcm frame
 */
public final class VoicePlayer {
	private static final Logger logger = Logger.getInstance(VoicePlayer.class);

	private final VoiceDecoder voiceDecoder;
	private final PcmAudioPlayer pcmAudioPlayer;
	private final EventSink<VoipEvent> eventSink;
	/**
	 * Ring of the last 100 packet outcomes, where true marks a packet skipped because shouldDrop
	 * was set; slots not yet written read as false.
	 */
	private final boolean[] recentPacketStatus = new boolean[100];
	private int currentPacketStatusIndex = 0;
	
	public VoicePlayer(VoiceDecoder voiceDecoder, EventSink<VoipEvent> eventSink) {
		this.eventSink = eventSink;
		this.voiceDecoder = voiceDecoder;
		
		// init PcmAudioPlayer
		PcmAudioPlayer.PcmPlayedListender recyclePlayedPcmAudioSamples = new PcmAudioPlayer.PcmPlayedListender() {
			@Override
			public void onPcmPlayed(ShortBuffer pcmAudioSamples) {
				// Returns each played buffer to the decoder, closing the loop that decode opened
				// in playVoicePacket.
				VoicePlayer.this.voiceDecoder.recycle(pcmAudioSamples);
			}
		};
		this.pcmAudioPlayer = new PcmAudioPlayer(8000, 
				20, recyclePlayedPcmAudioSamples, eventSink);
	}
	
	public float calcPacketDropPercent() {
		int dropCount = 0;
		for (boolean status: this.recentPacketStatus) {
			if (status) {
				dropCount ++;
			}
		}
		// Returns a fraction, not a percentage: 5 true slots out of 100 give 0.05.
		return ((float) dropCount) / this.recentPacketStatus.length;
	}

	public void destroySync() {
		this.pcmAudioPlayer.destroySync();
	}

	public boolean initializeSync() {
		return this.pcmAudioPlayer.initializeSync();
	}

	/**
	 * play received voice packet from friend
	 */
	public void playVoicePacket(byte[] voicePacket) {
		ShortBuffer droppedPcmSamples = null;
		try {
			// A one-byte packet is still decoded so the decoder sees it, but its output is only
			// recycled and never played.
			if (voicePacket.length == 1) {
				this.recentPacketStatus[currentPacketStatusIndex] = false;
				// it is just lag modification
				droppedPcmSamples = voiceDecoder.decode(voicePacket);
			} else if (!this.pcmAudioPlayer.shouldDrop()) {
				this.recentPacketStatus[currentPacketStatusIndex] = false;
				// decode opus pcm audio
				ShortBuffer pcmAudioSamples = voiceDecoder.decode(voicePacket);
				pcmAudioPlayer.playPcm(pcmAudioSamples);
			} else {
				this.recentPacketStatus[currentPacketStatusIndex] = true;
				// Decoding null lets the decoder account for the skipped packet; the output is
				// recycled in the finally block.
				droppedPcmSamples = voiceDecoder.decode(null);
			}
			// Skipped when decode throws, so the next packet overwrites the same slot.
			this.currentPacketStatusIndex ++;
			if (this.currentPacketStatusIndex >= this.recentPacketStatus.length) {
				this.currentPacketStatusIndex = 0;
			}
		} catch (OpusCodecException e) {
			logger.error("playVoicePacket", e);
			eventSink.offer(new VoipExceptionEvent(VoipEvent.Type.OPUS_CODEC_EXCEPTION, e));
		} finally {
			voiceDecoder.recycle(droppedPcmSamples);
		}
	}
}
