/*
 * Records microphone audio to an iLBC-encoded file and plays such files back, one job at a time.
 * startRecord and startPlay each stop any current job, register this recorder with the VoIP
 * daemon, and queue a Runnable on a single-thread executor, so a new job runs only after the
 * previous job's run method returns. The recording job reads 8000 Hz 16-bit mono PCM, encodes
 * whole 320-byte frames and appends them after a header copied from a raw resource. The playback
 * job skips that header, decodes whole 38-byte frames and streams them to an AudioTrack. Both jobs
 * end through flags set from the caller's thread, and report progress and results to listeners,
 * mostly through the supplied Handler.
 */
package com.obtazo.nemo.chat.voice;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;
import android.os.Handler;

import com.googlecode.androidilbc.Codec;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;

public class VoiceMessageRecorder {
	private static final int SAMPLE_RATE = 8000;
	/**
	 * Recording limit in seconds; the recording job stops itself once the elapsed time reaches
	 * this value.
	 */
	public static final int MAX_DURATION = 90;

	private AudioRecordJob audioRecorderJob;
	private PlayJob playJob;

	private final ExecutorService executorService = Executors
			.newSingleThreadExecutor();

	public interface OnAudioRecordProgressListener {
		void preEncode();

		void onProgress(long duration);

		void onComplete(File voiceFile, long duration);

		void onFail(Exception e);

		void onSignalLeveldB(float db);
	}

	public interface OnAudioPlayProgressListener {
		void postDecode();

		void onProgress(long duration);

		void onComplete();

		void onFail(Exception e);
	}

	/**
	 * Reads the track's live play state, so this turns false once the track is stopped, even while
	 * playJob is still set.
	 */
	public boolean isPlaying() {
		return playJob != null && AudioTrack.PLAYSTATE_PLAYING == playJob.audioTrack.getPlayState();
	}

	public boolean isRecording() {
		return audioRecorderJob != null
				&& AudioRecord.RECORDSTATE_RECORDING == audioRecorderJob.audioRecord.getRecordingState();
	}

	public void startPlay(File voiceFile, OnAudioPlayProgressListener onAudioPlayProgressListener, Handler handler) {
		stop();
		NemoManagers.voipDaemon.activateVoiceMessageRecorder(this);
		playJob = PlayJob.createPlayJob(voiceFile, onAudioPlayProgressListener, handler);
		executorService.execute(playJob);
	}

	/**
	 * notifyAmplifyRate is the number of signal-level callbacks wanted per second and must not be
	 * zero, since the job divides 1000 by it.
	 */
	public void startRecord(Context context, File voiceFile, OnAudioRecordProgressListener onAudioRecordProgressListener, int notifyAmplifyRate, Handler handler) {
		stop();
		NemoManagers.voipDaemon.resetSamsungAudioManagerMode();
		NemoManagers.voipDaemon.activateVoiceMessageRecorder(this);
		audioRecorderJob = new AudioRecordJob(context, MAX_DURATION, voiceFile, onAudioRecordProgressListener, notifyAmplifyRate, handler);
		executorService.execute(audioRecorderJob);
	}

	public void stop() {
		stopRecord();
		stopPlay();
	}

	/**
	 * The daemon is deactivated only when the track is still playing; a job that is not playing is
	 * just stopped and dropped.
	 */
	public void stopPlay() {
		if (isPlaying()) {
			playJob.stopPlay();
			NemoManagers.voipDaemon.deactivateVoiceMessageRecorder(this);
		} else if (playJob != null) {
			playJob.stopPlay();
		}
		playJob = null;
	}

	public void stopRecord() {
		if (isRecording()) {
			audioRecorderJob.stopRecord();
			NemoManagers.voipDaemon.deactivateVoiceMessageRecorder(this);
		} else if (audioRecorderJob != null) {
			audioRecorderJob.stopRecord();
		}
		audioRecorderJob = null;
	}

	/**
	 * shutdown lets a running job continue; cancelAllJobs then sets the flags that make it leave
	 * its loop.
	 */
	public void terminate() {
		executorService.shutdown();
		cancelAllJobs();
	}

	/**
	 * Unlike stopRecord, a cancelled recording skips onComplete, and the daemon is deactivated for
	 * each job that exists, whatever its state.
	 */
	public void cancelAllJobs() {
		if (audioRecorderJob != null) {
			audioRecorderJob.cancelRecord();
			audioRecorderJob = null;
			NemoManagers.voipDaemon.deactivateVoiceMessageRecorder(VoiceMessageRecorder.this);
		}
		if (playJob != null) {
			playJob.stopPlay();
			playJob = null;
			NemoManagers.voipDaemon.deactivateVoiceMessageRecorder(VoiceMessageRecorder.this);

		}
	}

	/**
	 * Returns the mean absolute sample level in decibels relative to 32767, reading little-endian
	 * 16-bit samples from offset; length must be even. For example, an average of 3277 gives 20 *
	 * log10(0.1), about -20 dB, a full-scale average gives 0 dB, and silence gives negative
	 * infinity.
	 */
	private static float calcAmplitude(byte[] buffer, int offset, int length) {
		if (length == 0) {
			return 0;
		}

		int amplitudeMax = 0;
		int sum = 0;
		int bufOffset = offset;
		int maxBufOffset = offset + length;
		while (bufOffset < maxBufOffset) {
			// The high byte keeps its sign and the low byte is masked, so bytes 0x10 then 0xFF
			// decode to -240 before abs.
			int amplitude = Math.abs((buffer[bufOffset + 1] << 8) | (buffer[bufOffset] & 0xff));
			if (amplitude > amplitudeMax) {
				amplitudeMax = amplitude;
			}
			sum += amplitude;
			bufOffset += 2;
		}
		int length2 = length / 2;
		float sum2 = sum / length2;
		double r = sum2 / 32767.0;
		return (float) (20.0 * Math.log10(r));
	}

	private class AudioRecordJob implements Runnable {
		private final Context context;
		private final AudioRecord audioRecord;
		private final long maxDuration;
		private final File voiceFile;
		private final Handler handler;
		private volatile long duration;
		private volatile boolean isStop;
		private volatile boolean isCancel;
		private volatile int bufferSize;
		private volatile long startTime;

		private final OnAudioRecordProgressListener onAudioRecordProgressListener;
		private final int notifyAmplifyInterval;

		public AudioRecordJob(Context context, int maxDuration, File voiceFile, OnAudioRecordProgressListener onAudioRecordProgressListener, int notifyAmplifyRate, Handler handler) {
			this.context = context;
			this.maxDuration = maxDuration;

			this.voiceFile = voiceFile;
			this.onAudioRecordProgressListener = onAudioRecordProgressListener;
			this.handler = handler;
			// For example, a rate of 10 gives a 100 ms gap between signal-level callbacks.
			notifyAmplifyInterval = 1000 / notifyAmplifyRate;


			bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

			if (bufferSize == AudioRecord.ERROR_BAD_VALUE)
				throw new IllegalArgumentException("throw AudioRecord.ERROR_BAD_VALUE when AudioRecord.getMinBufferSize");

			// The doubled size is also the size of the PCM and encoded buffers in run.
			bufferSize = bufferSize * 2;

			// Created on the caller's thread but released only at the end of run.
			audioRecord = new AudioRecord(AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		}

		public void cancelRecord() {
			isCancel = true;
		}

		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);


			InputStream is = null;
			FileOutputStream os = null;
			try {
				// 800 frames at 8000 Hz, so onProgress fires about every 100 ms, called from the
				// record-position callback rather than through the handler.
				audioRecord.setPositionNotificationPeriod((int) (SAMPLE_RATE * 0.1));
				audioRecord.setRecordPositionUpdateListener(new AudioRecord.OnRecordPositionUpdateListener() {
					@Override
					public void onMarkerReached(AudioRecord recorder) {
					}

					@Override
					public void onPeriodicNotification(AudioRecord recorder) {
						duration = System.currentTimeMillis() - startTime;
						if (onAudioRecordProgressListener != null) {
							onAudioRecordProgressListener.onProgress(duration);
						}

						// With the 90-second limit, the stop comes at the first callback at or
						// past 90000 ms; it only sets isStop, so the loop ends after its current
						// read.
						if (duration / 1000 >= maxDuration) {
							stopRecord();
						}
					}
				});

				// The file is truncated and starts with the raw header; encoded frames are
				// appended after it.
				os = new FileOutputStream(voiceFile);
				is = context.getResources().openRawResource(R.raw.caf_header);
				IOUtils.copy(is, os);

				// Raw PCM sample buffer, 16bit, mono, 8000Hz
				byte[] sampleBuffer = new byte[bufferSize];
				// Encoded iLBC output
				byte[] encoded = new byte[bufferSize];

				duration = 0;
				audioRecord.startRecording();
				// startTime is set after startRecording, so duration measures time since capture
				// began.
				startTime = System.currentTimeMillis();

				int bufferReadResult;
				int offset = 0;
				long amplifyTime = System.currentTimeMillis();
				// Ends when the recorder stops, or after cancelRecord or stopRecord; the flags are
				// checked once per read.
				while (AudioRecord.RECORDSTATE_RECORDING == audioRecord.getRecordingState() && !isCancel && !isStop) {
					// Reads after any carried-over bytes at the start of the buffer, so offset
					// plus the result never exceeds its length.
					bufferReadResult = audioRecord.read(sampleBuffer, offset, sampleBuffer.length - offset);
					if (bufferReadResult == AudioRecord.ERROR_INVALID_OPERATION) {
						throw new IllegalStateException("read() returned AudioRecord.ERROR_INVALID_OPERATION");
					} else if (bufferReadResult == AudioRecord.ERROR_BAD_VALUE) {
						throw new IllegalStateException("read() returned AudioRecord.ERROR_BAD_VALUE");
					} else if (bufferReadResult == AudioRecord.ERROR_INVALID_OPERATION) {
						throw new IllegalStateException("read() returned AudioRecord.ERROR_INVALID_OPERATION");
					}
					// The level uses only the bytes just read, not the carried-over prefix.
					if (System.currentTimeMillis() - amplifyTime >= notifyAmplifyInterval) {
						final float db = calcAmplitude(sampleBuffer, offset, bufferReadResult);
						amplifyTime = System.currentTimeMillis();
						if (onAudioRecordProgressListener != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									onAudioRecordProgressListener.onSignalLeveldB(db);
								}
							});
						}
					}

					// Encode only whole 320-byte frames; the remainder is carried over
					int newOffset = (offset + bufferReadResult) % 320;
					// Example: with 100 bytes carried and 1000 read, newOffset is 1100 % 320 =
					// 140, so 960 bytes, three 160-sample 20 ms frames, are encoded and the last
					// 140 move to the front.
					int length = offset + bufferReadResult - newOffset;
					// encode returns the number of encoded bytes, which replaces length before the
					// write.
					length = Codec.instance().encode(sampleBuffer, 0, length, encoded, 0);
					os.write(encoded, 0, length);

					System.arraycopy(sampleBuffer, offset + bufferReadResult - newOffset, sampleBuffer, 0, newOffset);
					offset = newOffset;
				}

				// A cancelled recording returns without onComplete, but finally still releases the
				// recorder and closes the file with what was written.
				if (isCancel) {
					return;
				}

				if (onAudioRecordProgressListener != null) {
					// onComplete is posted 300 ms later and receives the duration from the last
					// progress callback.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							onAudioRecordProgressListener.onComplete(voiceFile, duration);
						}
					}, 300);
				}
			} catch (IOException e) {
				// onFail is called directly on the worker thread here, not through the handler.
				if (onAudioRecordProgressListener != null) {
					onAudioRecordProgressListener.onFail(e);
				}
			} catch (IllegalStateException e) {
				if (onAudioRecordProgressListener != null) {
					onAudioRecordProgressListener.onFail(e);
				}
			} finally {
				// Runs on every exit, including cancel, so the AudioRecord is released once the
				// job ends.
				audioRecord.release();
				IOUtils.closeQuietly(is);
				IOUtils.closeQuietly(os);
			}
		}

		public void stopRecord() {
			isStop = true;
		}
	}

	/**
	 * The worker thread and the caller's thread both reach tryStopAndRelease, which orders the
	 * stop and release under the job's own lock.
	 */
	private static class PlayJob implements Runnable {
		private final AudioTrack audioTrack;
		private final File voiceFile;
		private final Handler handler;

		private OnAudioPlayProgressListener onAudioPlayProgressListener;
		private volatile long duration;
		private long startTime;
		private boolean stopped;
		/**
		 * Volatile because run polls it outside the lock before each read.
		 */
		private volatile boolean released;

		static PlayJob createPlayJob(File voiceFile, OnAudioPlayProgressListener onAudioPlayProgressListener, Handler handler) {
			PlayJob playThread = new PlayJob(voiceFile, handler);
			playThread.onAudioPlayProgressListener = onAudioPlayProgressListener;
			return playThread;
		}

		public PlayJob(File voiceFile, Handler handler) {
			this.voiceFile = voiceFile;
			this.handler = handler;

			// Starts as true so tryStopAndRelease does not stop a track that play() was never
			// called on.
			stopped = true;

			// The earpiece preference routes playback to the voice-call stream, otherwise to the
			// music stream.
			int streamType = NemoManagers.pref.isPlayVoiceMessageUsingEarpiece() ? 
					AudioManager.STREAM_VOICE_CALL 
					: AudioManager.STREAM_MUSIC;

			audioTrack = new AudioTrack(streamType, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
					AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2, 
					AudioTrack.MODE_STREAM);
		}

		public void run() {
			RandomAccessFile in = null;
			try {
				// Room for 30 encoded frames of 38 bytes, 1140 bytes per read.
				final byte[] encoded = new byte[38 * 30];
				// Each 38-byte frame decodes to 320 PCM bytes, so 1140 * 320 / 38 = 9600 bytes
				// holds a full read.
				final byte[] decoded = new byte[encoded.length * 320 / 38];
				int offset = 0;

				in = new RandomAccessFile(voiceFile, "r");
				// Skip the CAF header
				in.seek(4096);

				handler.post(onAudioPlayProgressListener::postDecode);

				// Progress fires about every 100 ms and calls onProgress directly from the track
				// callback.
				audioTrack.setPositionNotificationPeriod((int) (SAMPLE_RATE * 0.1));
				audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
					@Override
					public void onMarkerReached(AudioTrack track) {
					}

					@Override
					public void onPeriodicNotification(AudioTrack track) {
						duration = System.currentTimeMillis() - startTime;
						if (onAudioPlayProgressListener != null) {
							onAudioPlayProgressListener.onProgress(duration);
						}
					}
				});

				startTime = System.currentTimeMillis();
				// Checking released under the lock keeps play() from running on a track that
				// stopPlay already released; clearing stopped lets tryStopAndRelease stop it
				// later.
				synchronized (this) {
					if (released) {
						return;
					}
					stopped = false;
					audioTrack.play();
				}
				for (; ; ) {
					// stopPlay releases the track from another thread; this check ends the loop
					// before the next read.
					if (released) {
						return;
					}
					int numRead = in.read(encoded, offset, encoded.length - offset);
					// End of file ends the loop; any partial frame still carried is dropped.
					if (numRead < 0) {
						break;
					}

					// Decode only whole 38-byte frames; the remainder is carried over
					int newOffset = (offset + numRead) % 38;
					// Example: 20 carried and 1140 read give newOffset 1160 % 38 = 20, so 1140
					// bytes, 30 frames, decode to 9600 bytes and 20 carry over.
					int length = offset + numRead - newOffset;
					length = Codec.instance().decode(encoded, 0, length, decoded, 0);
					audioTrack.write(decoded, 0, length);

					System.arraycopy(encoded, offset + numRead - newOffset, encoded, 0, newOffset);
					offset = newOffset;
				}

				if (onAudioPlayProgressListener != null) {
					handler.post(onAudioPlayProgressListener::onComplete);
				}

			} catch (IOException e) {
				if (onAudioPlayProgressListener != null) {
					handler.post(() -> onAudioPlayProgressListener.onFail(e));
				}
			} finally {
				// Stops and releases the track whichever way run exits.
				tryStopAndRelease();
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}
		}

		/**
		 * The two flags make repeated calls, from run and from stopPlay, stop and release the
		 * track at most once each.
		 */
		private void tryStopAndRelease() {
			synchronized (this) {
				if (!stopped) {
					audioTrack.stop();
					stopped = true;
				}
				if (!released) {
					audioTrack.release();
					released = true;
				}
			}
		}

		public void stopPlay() {
			tryStopAndRelease();
		}
	}
}
