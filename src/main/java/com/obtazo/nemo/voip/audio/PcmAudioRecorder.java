package com.obtazo.nemo.voip.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.voip.event.EventSink;
import com.obtazo.nemo.voip.event.VoipEvent;
import com.obtazo.nemo.voip.event.VoipExceptionEvent;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Both tasks run on one single-thread executor: InitializeTask first, then ReadingChunkTask, which
 * it queues. Reading only starts after initialization has returned.
 */
public class PcmAudioRecorder {
	private static final Logger logger = Logger.getInstance(PcmAudioRecorder.class);

	private final int samplingRate;
	private final int frameDurationInMs;
	// internal values
	private final int samplingCountPerFrame;
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final EventSink<VoipEvent> eventSink;
	private final RecordedPcmFrameListener recordedPcmFrameListener;

	public PcmAudioRecorder(int samplingRate, int frameDurationInMs,
			RecordedPcmFrameListener recordedPcmFrameListener,
			EventSink<VoipEvent> eventSink) {
		this.samplingRate = samplingRate;
		this.frameDurationInMs = frameDurationInMs;
		this.eventSink = eventSink;
		this.recordedPcmFrameListener = recordedPcmFrameListener;
		// Samples in one frame, truncated by integer division. For example, 8000 Hz * 20 ms / 1000
		// = 160 samples.
		this.samplingCountPerFrame = samplingRate * frameDurationInMs / 1000;
	}

	/**
	 * calculate the minimum value chunk size to read from the hardware
	 */
	private int calcBestChunkSize(int minBufferSizeInByte) {
		// make the buffer size at least 2 times of min buffer size
		// to reduce the possibility of OVERRUN
		int minSmoothSoundBufferSizeInByte = minBufferSizeInByte * 2;
		// Mono 16-bit PCM takes 2 bytes per sample, so 160 samples make a 320-byte frame.
		int sizePerFrameInByte = samplingCountPerFrame * 2;

		// calculate buffer size that is divided by sizePerFrame
		int preferChunkSizeInByte = sizePerFrameInByte;
		// Rounds up to the smallest whole number of frames that is at least twice the minimum
		// buffer. For example, a minimum of 700 bytes gives a target of 1400, so the chunk is 5 *
		// 320 = 1600 bytes. The loop only ends if sizePerFrameInByte is positive.
		while (preferChunkSizeInByte < minSmoothSoundBufferSizeInByte) {
			preferChunkSizeInByte = preferChunkSizeInByte + sizePerFrameInByte;
		}
		logger.info("min AudioRecord buffer size:" + minBufferSizeInByte + "[b]"
				+ ", chunk size:" + preferChunkSizeInByte + "[b]");

		return preferChunkSizeInByte;
	}

	/**
	 * shutdown immediately and wait the executing task to finish
	 */
	public void destroySync() {
		// Interrupts the reading thread. The reading loop also checks isShutdown and releases the
		// AudioRecord in its finally block.
		executor.shutdownNow();
		try {
			// The wait is capped at 3 seconds and its result is ignored, so this can return before
			// the AudioRecord is released.
			executor.awaitTermination(3, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * initialize this recorder to start recording each frame
	 * @return
	 *  true, initialize successfully, can start recording each frame with given interval
	 *  false, initialize fail, internal error, destroy it immediately
	 */
	public boolean initializeSync() {
		boolean initialized = false;
		try {
			// Initialization runs on the executor thread, and the caller blocks. If the executor
			// is already shut down, this returns false without offering an event.
			Future<Boolean> initializeResult = executor.submit(new InitializeTask());
			// The 8 s cap covers the two polling loops inside, each up to 30 * 100 ms, about 3 s.
			initialized = initializeResult.get(8, TimeUnit.SECONDS);
		} catch (RejectedExecutionException e) {
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			this.eventSink.offer(VoipExceptionEvent.createRecorderFail(e,
					"initialize pcm audio recorder interrupted"));
		} catch (ExecutionException e) {
			logger.error("initialize pcm audio recorder fail", e.getCause());
			this.eventSink.offer(VoipExceptionEvent.createRecorderFail(e,
					"initialize pcm audio recorder fail"));
		} catch (TimeoutException e) {
			logger.error("initialize pcm audio recorder timeout", e);
			this.eventSink.offer(VoipExceptionEvent.createRecorderFail(e,
					"initialize pcm audio recorder timeout"));
		}
		return initialized;
	}

	/**
	 * initialize this recorder to start recording each frame
	 */
	private final class InitializeTask implements Callable<Boolean> {
		/**
		 * @return
		 *  true, initialize successfully, can start recording
		 *  false, internal error, destroy it immediately
		 */
		@Override
		public Boolean call() throws Exception {
			// detect the min buffer size could be set to AudioRecord
			int minBufferSizeInByte = AudioRecord.getMinBufferSize(samplingRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			// getMinBufferSize reports failure as negative error codes instead of throwing.
			if (minBufferSizeInByte == AudioRecord.ERROR || minBufferSizeInByte == AudioRecord.ERROR_BAD_VALUE) {
				logger.error("AudioRecord could not get min buffer size");
				eventSink.offer(VoipExceptionEvent.createRecorderFail(null,
						"AudioRecord could not get min buffer size"));
				return false;
			}
			// calculate the proper size of reading chunk
			int chunkSizeInByte = calcBestChunkSize(minBufferSizeInByte);

			// 8000 * 2 bytes is one second of 16-bit mono at 8000 Hz, fixed whatever samplingRate
			// is. For example, 1280 + 16000 = 17280 bytes.
			int smoothRecordingBufferSizeInBytes = chunkSizeInByte + 8000 * 2;// average 1s data
			final AudioRecord audioRecord = createAudioRecord(smoothRecordingBufferSizeInBytes);
			logger.debug("AudioRecord choose buffer:" + smoothRecordingBufferSizeInBytes + "[b]");

			// wait for the hardware ready
			boolean ready = waitHardwareInitialized(audioRecord);
			if (!ready) {
				audioRecord.release();
				logger.error("AudioRecord hardware fail to initialize");
				eventSink.offer(VoipExceptionEvent.createRecorderFail(null,
						"AudioRecord hardware fail to initialize"));
				return false;
			}

			// start recording after hardware initialized
			audioRecord.startRecording();
			// wait for the result of AudioRecord start recording
			int ensureRecordingRetry = 0;
			// Polls up to 30 times, 100 ms apart, about 3 s, before giving up and releasing the
			// AudioRecord.
			while (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
				if (++ensureRecordingRetry > 30) {
					// release AudioRecord
					audioRecord.release();
					logger.error("AudioRecord fail to start recording");
					eventSink.offer(VoipExceptionEvent.createRecorderFail(null,
							"AudioRecord fail to start recording"));
					return false;
				}
				// wait and retry to check
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// release AudioRecord
					audioRecord.release();
					Thread.currentThread().interrupt();
					logger.warn("interrupted while AudioRecord start recording, quit");
					eventSink.offer(VoipExceptionEvent.createRecorderFail(e,
							"interrupted while AudioRecord start recording, quit"));
					return false;
				}
			}

			// schedule to read the recorded data from the hardware
			try {
				// On the single thread this runs only after call() returns, and from then on it
				// owns and releases the AudioRecord.
				executor.submit(new ReadingChunkTask(audioRecord, chunkSizeInByte));
				logger.debug("pcm audio recorder started");
				return true;
			} catch (RejectedExecutionException e) {
				// maybe executor is shutdown?
				logger.warn("pcm audio recorder initialized but shutdowned, force stop");
				// release on fail
				audioRecord.release();
				// The reading task will never run, so the AudioRecord is released here.
				return false;
			}
		}

		private AudioRecord createAudioRecord(int bufferSizeInBytes) {
			AudioRecord record;
			try {
				record = new AudioRecord(getAudioSouce(), samplingRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes);
			} catch (IllegalArgumentException e) {
				// could not create AudioRecord with AudioSource.VOICE_COMMUNICATION
				if (Build.VERSION.SDK_INT >= 11) {
					throw e;
				} else {
					logger.warn("could not create AudioRecord with AudioSource.VOICE_COMMUNICATION, retry with VOICE_CALL", e);
					// prior to api 11, fallback with call
					record = new AudioRecord(MediaRecorder.AudioSource.VOICE_CALL,
							samplingRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes);
				}
			}
			return record;
		}

		private int getAudioSouce() {
			return MediaRecorder.AudioSource.VOICE_COMMUNICATION;
		}

		private boolean waitHardwareInitialized(final AudioRecord audioRecord) {
			int getStateRetry = 0;
			// Up to 30 checks, 100 ms apart, about 3 s. An interrupt also ends the wait with
			// false.
			while (getStateRetry < 30) {
				getStateRetry++;
				if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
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
	 * Owns the AudioRecord and always releases it in finally, whether the loop ends by shutdown,
	 * read error or interrupt.
	 */
	private final class ReadingChunkTask implements Runnable {
		private final AudioRecord audioRecord;
		private final int chunkSizeInByte;

		public ReadingChunkTask(AudioRecord audioRecord, int chunkSizeInByte) {
			this.audioRecord = audioRecord;
			this.chunkSizeInByte = chunkSizeInByte;
		}

		/**
		 * @return true, fill chunk with data successfully
		 *  false, interrupted, shutdown or read error
		 */
		private boolean readUntilChunkFull(short[] outputChunkInShort) {
			int totalReadInShort = 0;
			// read may return fewer samples than asked, so this loop keeps filling from the
			// current offset.
			while (totalReadInShort != outputChunkInShort.length) {
				if (executor.isShutdown()) {
					return false;
				}
				int readLengthInShort = audioRecord.read(outputChunkInShort,
						totalReadInShort, outputChunkInShort.length - totalReadInShort);
				// Error codes are negative and must not be added to the running total.
				if (readLengthInShort == AudioRecord.ERROR_INVALID_OPERATION) {
					logger.error("AudioRecord ERROR_INVALID_OPERATION while reading");
					eventSink.offer(VoipExceptionEvent.createRecorderFail(null,
							"AudioRecord ERROR_INVALID_OPERATION while reading"));
					return false;
				} else if (readLengthInShort == AudioRecord.ERROR_BAD_VALUE) {
					logger.error("AudioRecord ERROR_BAD_VALUE while reading");
					eventSink.offer(VoipExceptionEvent.createRecorderFail(null,
							"AudioRecord ERROR_BAD_VALUE while reading"));
					return false;
				}
				totalReadInShort += readLengthInShort;
				if (totalReadInShort != outputChunkInShort.length) {
					try {
					    // wait to fulfill the chunk
						Thread.sleep(frameDurationInMs / 2);
					} catch (InterruptedException e) {
						logger.warn("Interrupted while filling record chunk");
						Thread.currentThread().interrupt();
						return false;
					}
				}
			}
			return true;
		}

		@Override
		public void run() {
			try {
				// Bytes / 2 gives shorts. The chunk is a whole number of frames, so the split
				// below leaves no remainder. For example, 1280 bytes gives 640 shorts, which is 4
				// frames of 160.
				short[] recordChunk = new short[chunkSizeInByte / 2];
				while (!executor.isShutdown()) {
					boolean success = readUntilChunkFull(recordChunk);
					if (!success) {
						break;
					}
					// One array per chunk is reused for each of its frames, so the listener must
					// finish with it before returning.
					short[] oneFrameSamples = new short[samplingCountPerFrame];
					for (int i = 0; i < recordChunk.length / oneFrameSamples.length; i++) {
						System.arraycopy(recordChunk, oneFrameSamples.length * i,
								oneFrameSamples, 0, oneFrameSamples.length);
						if (!executor.isShutdown()) {
							recordedPcmFrameListener.onPcmFrame(oneFrameSamples);
						}
					}
				}
			} finally {
				audioRecord.release();
			}
			logger.debug("pcm audio recorder stopped");
		}
	}

	/**
	 * callback when pcm frame was recorded
	 */
	public interface RecordedPcmFrameListener {
		/**
		 * @param oneFramePcmSamples the pcm audio recorder data
		 *  it is pure pcm samples array, in short, opus codec requires this kind of format only
		 */
		void onPcmFrame(short[] oneFramePcmSamples);
	}
}
