/*
 * Streams 16-bit mono PCM frames to an AudioTrack on the voice-call stream from one worker thread.
 * initializeSync runs InitializeTask on the single-thread executor: it creates the track, waits
 * for it to initialize, starts it and prefills silence until the playback head moves, then queues
 * PlayQueue behind itself on the same thread. Callers push frames with playPcm into a bounded
 * queue. PlayQueue writes them in order, queues a shared silence frame when the queue stays empty,
 * and hands each caller buffer back to the listener. destroySync shuts the executor down, which
 * interrupts the loop and releases the track.
 */
package com.obtazo.nemo.voip.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.voip.event.EventSink;
import com.obtazo.nemo.voip.event.VoipEvent;
import com.obtazo.nemo.voip.event.VoipExceptionEvent;

import java.nio.ShortBuffer;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class PcmAudioPlayer {

	/**
	 * Called with each caller buffer once the player is done with it, whether the buffer was
	 * played or passed straight back after shutdown.
	 */
	public interface PcmPlayedListender {

		public void onPcmPlayed(ShortBuffer playedPcm);
	}

	// frames of silence the hardware buffer is topped up to on underflow
	private static final int SILENCE_FILL_FRAME_COUNT = 20;

	private static final Logger logger = Logger.getInstance(PcmAudioPlayer.class);

	/**
	 * Frames waiting to be written, at most 1000 buffers. Underflow fill adds the same shared
	 * silence buffer many times.
	 */
	private final BlockingQueue<ShortBuffer> queue = new LinkedBlockingQueue<ShortBuffer>(1000);

	/**
	 * One thread runs InitializeTask and then PlayQueue, so every AudioTrack write and every
	 * update of the counters below happen on it.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	private final Random random = new Random();

	private final int samplingRate;

	private final int frameDurationInMs;

	private final EventSink<VoipEvent> eventSink;

	/**
	 * Samples per frame; for example, 8000 Hz at 20 ms gives 8000 * 20 / 1000 = 160.
	 */
	private final int samplingCountPerFrame;

	private final PcmPlayedListender pcmPlayedListender;

	/**
	 * All-zero frame one frame long, shared by prefill and underflow fill and never handed to the
	 * listener.
	 */
	private final ShortBuffer silence;

	/**
	 * Samples written to the track since it was created, prefill included.
	 */
	private int bufferedSamplesInShort;

	/**
	 * Running total of silence samples queued for underflow.
	 */
	private int fillSilenceInShort;

	/**
	 * Frames written, prefill included.
	 */
	private int frameCount;

	public PcmAudioPlayer(int samplingRate, final int frameDurationInMs, PcmPlayedListender pcmPlayedListender,
			EventSink<VoipEvent> eventSink) {
		this.samplingRate = samplingRate;
		this.frameDurationInMs = frameDurationInMs;
		this.eventSink = eventSink;

		this.samplingCountPerFrame = samplingRate * frameDurationInMs / 1000;
		this.pcmPlayedListender = pcmPlayedListender;
		this.silence = ShortBuffer.wrap(new short[samplingCountPerFrame]);
		this.silence.position(0);
		this.silence.limit(this.silence.capacity());
	}

	/**
	 * shutdownNow interrupts the PlayQueue poll, which makes the loop pause, flush and release the
	 * track. This call waits up to 3 s for that to finish.
	 */
	public void destroySync() {
		this.queue.clear();

		this.executor.shutdownNow();

		try {
			this.executor.awaitTermination(3L, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public int getRemainingHardwareBufferInShort(final AudioTrack audioTrack) {
		int headPositionInShort = audioTrack.getPlaybackHeadPosition();

		// Written minus played: for example, 3200 written with the head at 2000 leaves 1200
		// samples buffered.
		return this.bufferedSamplesInShort - headPositionInShort;
	}

	public boolean initializeSync() {
		try {
			// Waits up to 4 s for the task's result. A timeout returns false but leaves the task
			// running on the executor. After destroySync the submit is rejected and false is
			// returned with no event.
			return this.executor.submit(new InitializeTask()).get(4L, TimeUnit.SECONDS);
		} catch (RejectedExecutionException e) {
			return false;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			this.eventSink.offer(VoipExceptionEvent.createPlayerFail(e, "initialize pcm audio player interrupted"));

			return false;
		} catch (ExecutionException e) {

			logger.error("initialize pcm audio player fail", e.getCause());
			this.eventSink.offer(VoipExceptionEvent.createPlayerFail(e, "initialize pcm audio player fail"));
			return false;
		} catch (TimeoutException e) {

			logger.error("initialize pcm audio player timeout", e);
			this.eventSink.offer(VoipExceptionEvent.createPlayerFail(e, "initialize pcm audio player timeout"));
			return false;
		}
	}

	public void playPcm(ShortBuffer pcmAudioSamples) {
		// After shutdown nothing will play, so the buffer goes straight back to the listener.
		if (this.executor.isShutdown()) {

			if (this.pcmPlayedListender != null) {
				this.pcmPlayedListender.onPcmPlayed(pcmAudioSamples);
			}
		} else {

			this.queue.offer(pcmAudioSamples);
		}
	}

	/**
	 * Tells the caller whether to drop a frame, using a random roll weighted by queue size. It
	 * never drops while fewer than 10 buffers are queued.
	 */
	public boolean shouldDrop() {

		final int ten = 10;
		final int oneHundread = 100;
		final int droppreventive = 30;

		int size = this.queue.size();
		if (size >= ten) {
			// remove matches by ShortBuffer.equals, which compares remaining content, so any
			// queued all-zero frame of the same length is removed too. The drop odds still use the
			// size taken before this removal.
			while (this.queue.remove(this.silence)) {
				// remove queued silence first
			}

			// The chance is 30 * min(size, 100) in 10000: 3% at 10 queued, 15% at 50, and capped
			// at 30% from 100 up.
			int roll = this.random.nextInt(10000);

			int target = Math.min(oneHundread, size);

			int target_drop = droppreventive * target;

			if (roll < target_drop) {
				return true;
			}
		}

		return false;
	}

	private final class InitializeTask implements Callable<Boolean> {

		@Override
		public Boolean call() throws Exception {

			// Size in bytes.
			int bufferSize = AudioTrack.getMinBufferSize(PcmAudioPlayer.this.samplingRate,
					AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

			if (bufferSize == AudioTrack.ERROR || bufferSize == AudioTrack.ERROR_BAD_VALUE) {
				logger.error("AudioTrack could not get min buffer size");
				PcmAudioPlayer.this.eventSink.offer(VoipExceptionEvent.createPlayerFail(null,
						"AudioTrack could not get min buffer size"));

				return false;
			}

			// extra room over the minimum for smooth playing
			int chosenBufferSize = bufferSize + 16000;

			logger.debug("min AudioTrack hardware buffer size:" + bufferSize + "[b], chosen buffer:"
					+ chosenBufferSize + "[b]");

			// At 16-bit mono, the extra 16000 bytes hold 8000 samples, which is one second at 8000
			// Hz.
			AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
					PcmAudioPlayer.this.samplingRate, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, chosenBufferSize, AudioTrack.MODE_STREAM);

			// Releases the track and reports failure if it is not initialized within about 3 s.
			if (this.waitHardwareInitialized(audioTrack) == false) {
				audioTrack.release();

				logger.error("AudioTrack hardware fail to start");
				PcmAudioPlayer.this.eventSink.offer(VoipExceptionEvent.createPlayerFail(null,
						"AudioTrack hardware fail to start"));

				return false;
			}

			// Started before prefill, because the playback head only advances on a playing track.
			audioTrack.play();

			// trigger to Playing state
			int initializationSamplesInShort = this.prefillBufferToTriggerAudioTrackPlaying(audioTrack);

			// Negative only when prefill was interrupted.
			if (initializationSamplesInShort < 0) {
				audioTrack.release();

				logger.error("fail prefill AudioTrack buffer");
				PcmAudioPlayer.this.eventSink.offer(VoipExceptionEvent.createPlayerFail(null,
						"fail prefill AudioTrack buffer"));

				return false;
			}

			try {
				// Queued behind this task on the single thread, so the play loop starts once call
				// returns. The submit is rejected if destroySync has already shut the executor
				// down.
				PcmAudioPlayer.this.executor.submit(new PlayQueue(audioTrack));
			} catch (RejectedExecutionException e) {
				logger.warn("pcm audio player initialized but shutdowned, force stop");
				audioTrack.release();
				return false;
			}

			logger.debug("pcm audio player started, initialization samples:" + initializationSamplesInShort
					+ "[s]");

			return true;
		}

		/**
		 * Writes whole silence frames, sleeping 1 ms between them, until the playback head leaves
		 * 0. Counting them in bufferedSamplesInShort and frameCount keeps the remaining-buffer
		 * figure consistent from the start. Returns the samples written, or -1 if interrupted.
		 */
		private int prefillBufferToTriggerAudioTrackPlaying(final AudioTrack audioTrack) {
			int initializationSamplesInShort = 0;

			while (audioTrack.getPlaybackHeadPosition() == 0) {

				int writtenInShort = audioTrack.write(PcmAudioPlayer.this.silence.array(),
						PcmAudioPlayer.this.silence.position(), PcmAudioPlayer.this.silence.limit());

				initializationSamplesInShort = initializationSamplesInShort + writtenInShort;

				PcmAudioPlayer.this.bufferedSamplesInShort = PcmAudioPlayer.this.bufferedSamplesInShort
						+ writtenInShort;
				PcmAudioPlayer.this.frameCount++;

				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					logger.warn("Interrupted while fill initial silence buffer, quit");
					Thread.currentThread().interrupt();
					return -1;
				}
			}

			return initializationSamplesInShort;
		}

		/**
		 * Polls getState up to 30 times, 100 ms apart.
		 */
		private boolean waitHardwareInitialized(final AudioTrack audioTrack) {
			int wait = 0;
			while (wait < 30) {
				wait++;
				if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
					return true;
				}

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return false;
				}
			}

			return false;
		}

	}

	/**
	 * Runs on the executor until shutdown, a failed write or an interrupt, and always releases the
	 * track on exit.
	 */
	private final class PlayQueue implements java.lang.Runnable {

		private final AudioTrack audioTrack;

		public PlayQueue(AudioTrack audioTrack) {
			this.audioTrack = audioTrack;
		}

		@Override
		public void run() {

			try {

				// idle will underrun
				long durationBeforeUnderflow = frameDurationInMs * (SILENCE_FILL_FRAME_COUNT - 5);

				while (PcmAudioPlayer.this.executor.isShutdown() == false) {
					ShortBuffer pcm = null;
					try {

						// With 20 ms frames, this waits 20 * 15 = 300 ms before treating the queue
						// as starved.
						pcm = PcmAudioPlayer.this.queue.poll(durationBeforeUnderflow, TimeUnit.MILLISECONDS);

						if (pcm == null) {
							// Silence is queued rather than written here, so it goes through the
							// normal write path on the next polls.
							this.tryFillSilenceForUnderflow();
							continue;
						}

						int lengthInShort = pcm.limit() - pcm.position();

						// The counters below add what was actually written, which can be less than
						// the frame length.
						int writtenInShort = this.audioTrack.write(pcm.array(), pcm.position(), pcm.limit());

						if (writtenInShort == AudioTrack.ERROR_INVALID_OPERATION
								|| writtenInShort == AudioTrack.ERROR_BAD_VALUE) {
							PcmAudioPlayer.logger.error("write pcm audio samples failed, force stop");
							PcmAudioPlayer.this.eventSink.offer(VoipExceptionEvent.createPlayerFail(null,
									"write pcm audio samples failed, force stop"));
							break;
						}

						PcmAudioPlayer.this.frameCount++;
						PcmAudioPlayer.this.bufferedSamplesInShort = PcmAudioPlayer.this.bufferedSamplesInShort
								+ writtenInShort;

						if (writtenInShort != lengthInShort) {
							logger.warn("pcm Not fully written, expect:" + lengthInShort + ", but:" + writtenInShort);

						}
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						break;
					} finally {
						// The shared silence frame is filtered out, so the listener sees only
						// caller buffers, including one whose write failed.
						if (PcmAudioPlayer.this.pcmPlayedListender != null && pcm != PcmAudioPlayer.this.silence) {
							PcmAudioPlayer.this.pcmPlayedListender.onPcmPlayed(pcm);
						}
					}
				}

				// Leftover queued frames are discarded; pause and flush drop unplayed audio before
				// the track is released.
				PcmAudioPlayer.this.queue.clear();
				this.audioTrack.pause();
				this.audioTrack.flush();

			} finally {
				audioTrack.release();
			}

			logger.debug("pcm audio player stopped");
		}

		/**
		 * Queues enough silence frames to bring the buffered amount up to 20 frames, rounding up.
		 * For example, with 160-sample frames and 1000 samples buffered, 3200 - 1000 = 2200, so 14
		 * frames are queued. Nothing is queued once 20 frames or more are buffered.
		 */
		private void tryFillSilenceForUnderflow() {

			// fill HW buffer up to SILENCE_FILL_FRAME_COUNT frames
			int required = (SILENCE_FILL_FRAME_COUNT * PcmAudioPlayer.this.samplingCountPerFrame)
					- getRemainingHardwareBufferInShort(this.audioTrack);

			int delta = required;
			while (delta > 0) {

				PcmAudioPlayer.this.queue.add(PcmAudioPlayer.this.silence);
				delta = delta - PcmAudioPlayer.this.samplingCountPerFrame;

				PcmAudioPlayer.this.fillSilenceInShort = PcmAudioPlayer.this.fillSilenceInShort
						+ PcmAudioPlayer.this.silence.capacity();
			}
		}
	}

	/**
	 * Logs one line of deltas since its last run: frames written, samples still buffered, and
	 * silence samples queued for underflow.
	 */
	private final class Reporter implements Runnable {

		private int lastFillSilenceInShort;

		private int lastFrameCount;

		private final AudioTrack audioTrack;

		public Reporter(AudioTrack audioTrack) {
			this.audioTrack = audioTrack;
		}

		@Override
		public void run() {

			int d_frame = PcmAudioPlayer.this.frameCount - this.lastFrameCount;
			int d_fill = PcmAudioPlayer.this.fillSilenceInShort - this.lastFillSilenceInShort;

			String msg = String
					.format(Locale.ENGLISH, "audio played frame:%d, hardware buf:%4d[s], underflow fill:%4d[s]\n",
							d_frame, getRemainingHardwareBufferInShort(this.audioTrack), d_fill);

			logger.info(msg);

			this.lastFrameCount = PcmAudioPlayer.this.frameCount;
			this.lastFillSilenceInShort = PcmAudioPlayer.this.fillSilenceInShort;
		}
	}

}
