/*
 * Plays call-progress sounds on the main looper, each new sound replacing whatever was playing.
 * Each play method hands a factory to playWithTracking, which posts a task that builds the sound,
 * swaps it into playableRef and destroys the sound it replaced before starting the new one.
 * Pending tasks sit in trackingPlayTasks and do their work only if they can still remove
 * themselves; this is how stopNow cancels them before it stops the current sound, both right away
 * and again on the main looper. A sound is either a prepared MediaPlayer on the voice-call stream
 * that replays a raw resource a set number of times, or the default ringtone and/or a repeating
 * vibration chosen by the ringer mode. Both kinds guard play and destroy with a lock, so each
 * plays at most once and never after it is destroyed.
 */
package com.obtazo.nemo.voip.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;

import com.obtazo.nemo.R;
import com.obtazo.nemo.util.Logger;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

class MainLoopVoipSoundEffect implements IVoipSoundEffect {

	private static final Logger logger = Logger.getInstance(MainLoopVoipSoundEffect.class);

	/**
	 * The sound this instance currently owns. getAndSet hands the old value to a single caller,
	 * and that caller destroys it.
	 */
	private final AtomicReference<ThreadSafePlayable> playableRef = new AtomicReference<ThreadSafePlayable>();

	/**
	 * Play tasks posted to the handler that have not started yet. A task does its work only if it
	 * can remove itself from here, so draining this queue cancels a task even when removeCallbacks
	 * has already missed it.
	 */
	private final ConcurrentLinkedQueue<Runnable> trackingPlayTasks = new ConcurrentLinkedQueue<Runnable>();

	private final Context context;
	private final Handler handler;

	public MainLoopVoipSoundEffect(Context context) {
		this.context = context;
		// Bound to the main looper, so sound creation, play and the posted stop all run on the
		// main thread whichever thread calls in.
		this.handler = new Handler(Looper.getMainLooper());
	}

	@Override
	public void playBusy() {

		// MediaPlayerBased plays once and then restarts repeatCount more times, so the busy tone
		// sounds 6 times in all.
		this.playWithTracking(new Callable<ThreadSafePlayable>() {

			@Override
			public ThreadSafePlayable call() throws Exception {
				return new MediaPlayerBased(context, R.raw.voip_busy, 5);
			}
		});
	}

	@Override
	public void playCalling() {

		// 25 plays in all: the first play plus 24 restarts from onCompletion.
		this.playWithTracking(new Callable<ThreadSafePlayable>() {

			@Override
			public ThreadSafePlayable call() throws Exception {
				return new MediaPlayerBased(context, R.raw.voip_calling, 24);
			}
		});
	}

	@Override
	public void playHungup() {

		// With a repeat count of 0, the hung-up tone plays once and is destroyed on its first
		// completion.
		this.playWithTracking(new Callable<ThreadSafePlayable>() {

			@Override
			public ThreadSafePlayable call() throws Exception {
				return new MediaPlayerBased(context, R.raw.voip_hungup, 0);
			}
		});
	}

	@Override
	public void playRingtone() {

		// The ringer mode is read when this factory runs on the main thread, not when playRingtone
		// is called.
		this.playWithTracking(new Callable<ThreadSafePlayable>() {

			@Override
			public ThreadSafePlayable call() throws Exception {
				return new RingtoneBased(context);
			}
		});
	}

	// ================================== private ========================= //

	private void playWithTracking(final Callable<ThreadSafePlayable> playableFactory) {

		// Posted task that builds, installs and starts one sound. Its self-removal check fails
		// once stopNow has drained it, so a cancelled play does nothing even if the task still
		// runs.
		Runnable r = new Runnable() {

			@Override
			public void run() {

				if (trackingPlayTasks.remove(this)) {

					ThreadSafePlayable playable;
					try {
						// A factory exception is logged and leaves the current sound untouched. A
						// MediaPlayerBased whose player could not be created is not null, so it
						// still replaces and stops the previous sound while playing nothing.
						playable = playableFactory.call();
						if (playable == null) {
							return;
						}
					} catch (final Exception e) {
						logger.error("error while start voip sound effect", e);
						return;
					}

					// The swap happens before the destroy, so the previous sound can no longer be
					// reached through playableRef while it is torn down.
					ThreadSafePlayable previous = playableRef.getAndSet(playable);

					if (previous != null) {
						previous.destroy();
					}

					playable.play();
				}
			}
		};

		// The task is tracked before it is posted, so it is already in the queue when the main
		// thread runs it and its remove check succeeds.
		trackingPlayTasks.offer(r);

		this.handler.post(r);
	}

	@Override
	public void stopNow() {

		// cancel play tasks that have not started yet
		do {
			// Each polled task is also removed from the handler. A task that runs anyway finds
			// itself gone from the queue and returns.
			Runnable untracked = trackingPlayTasks.poll();

			if (untracked == null) {
				break;
			} else {
				this.handler.removeCallbacks(untracked);
			}

		} while (true);

		// stop now

		Runnable stopPlayTask = new Runnable() {

			@Override
			public void run() {
				ThreadSafePlayable exist = MainLoopVoipSoundEffect.this.playableRef.getAndSet(null);

				if (exist != null) {
					exist.destroy();
				}
			}
		};

		// Running first on the calling thread stops the sound without waiting for the main looper.
		// destroy takes the playable's lock, so this waits on any play or completion that holds it
		// on the main thread.
		stopPlayTask.run();

		// may late stop previous play/ new play
		this.handler.post(stopPlayTask);
	}

	/**
	 * thread safe playable
	 */
	private static abstract class ThreadSafePlayable {

		/**
		 * Guards played, destroyed and the subclass hooks. Each acquisition waits at most one
		 * second; on a timeout, destroy and play do nothing and isDestroyed reports true. Because
		 * the lock is reentrant, a subclass that holds it can still call isDestroyed.
		 */
		protected final ReentrantLock lock = new ReentrantLock();

		private boolean destroyed;

		private boolean played;

		/**
		 * Idempotent: only the first call that gets the lock runs onDestroy.
		 */
		public final void destroy() {

			boolean locked = false;
			try {
				locked = this.lock.tryLock(1L, TimeUnit.SECONDS);
				if (locked == false) {
					return;
				}

				if (this.destroyed) {
					return;
				}

				this.destroyed = true;

				this.onDestroy();

			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
			} finally {
				if (locked) {
					this.lock.unlock();
				}
			}
		}

		protected final boolean isDestroyed() {

			boolean locked = false;

			try {
				locked = this.lock.tryLock(1L, TimeUnit.SECONDS);
				if (locked == false) {
					return true;
				}

				return this.destroyed;

			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
				return true;
			} finally {
				if (locked) {
					this.lock.unlock();
				}
			}
		}

		/**
		 * Runs onPlay at most once and never after destroy, so a task that loses the race with
		 * stopNow cannot start a released player.
		 */
		public final void play() {

			boolean locked = false;

			try {
				locked = this.lock.tryLock(1L, TimeUnit.SECONDS);
				if (locked == false) {
					return;
				}

				if (this.destroyed) {
					return;
				}

				if (this.played) {
					return;
				}

				this.played = true;

				this.onPlay();

			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
			} finally {
				if (locked) {
					this.lock.unlock();
				}
			}
		}

		protected abstract void onPlay();

		protected abstract void onDestroy();
	}

	/**
	 * The ringtone and vibrator are fixed at construction from the ringer mode; a null field means
	 * that part is off.
	 */
	private static class RingtoneBased extends ThreadSafePlayable {

		private final Ringtone ringtone;

		private final Vibrator vibrator;

		public RingtoneBased(final Context context) {

			Ringtone r;
			boolean vibrate = false;

			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			int mode = am.getRingerMode();
			// Silent gives neither; vibrate gives vibration only; normal gives the default
			// ringtone, plus vibration only if the ringer vibrate setting is on; any other mode
			// gives both.
			switch (mode) {
			case AudioManager.RINGER_MODE_SILENT: {
				r = null;
				vibrate = false;
				break;
			}
			case AudioManager.RINGER_MODE_VIBRATE: {
				r = null;
				vibrate = true;
				break;
			}
			case AudioManager.RINGER_MODE_NORMAL: {
				// getRingtone can return null, and onPlay and onDestroy skip a null ringtone.
				r = RingtoneManager.getRingtone(context, Settings.System.DEFAULT_RINGTONE_URI);

				int vibrateSetting = am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
				if (vibrateSetting == AudioManager.VIBRATE_SETTING_ON) {
					vibrate = true;
				} else {
					vibrate = false;
				}

				break;
			}
			default: {
				r = RingtoneManager.getRingtone(context, Settings.System.DEFAULT_RINGTONE_URI);
				vibrate = true;

				break;
			}
			}

			this.ringtone = r;

			if (vibrate) {
				// Fetched only when vibration is wanted; a null vibrator tells onPlay and
				// onDestroy to skip it.
				this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			} else {
				this.vibrator = null;
			}
		}

		@Override
		protected void onDestroy() {

			if (this.ringtone != null) {
				this.ringtone.stop();
			}

			if (this.vibrator != null) {
				this.vibrator.cancel();
			}
		}

		@Override
		protected void onPlay() {

			if (this.ringtone != null) {
				this.ringtone.play();
			}

			if (this.vibrator != null) {
				// Off 0 ms, on 500, off 300, on 200: a one-second cycle that repeats until cancel
				// in onDestroy.
				long[] pattern = { 0, 500, 300, 200 }; // OFF/ON/.../
				this.vibrator.vibrate(pattern, 0); // repeat from index 0
			}
		}

	}

	/**
	 * Prepared MediaPlayer that rewinds and restarts on each completion until count reaches
	 * repeatCount, then destroys itself.
	 */
	private static class MediaPlayerBased extends ThreadSafePlayable implements OnCompletionListener {

		private final int repeatCount;

		private int count;

		private final MediaPlayer player;

		/**
		 * Returns a prepared player. If any step throws one of the four caught exceptions, it logs
		 * the error, releases the player and returns null.
		 */
		private static MediaPlayer tryCreateForVoiceCall(Context context, int rawResId) {

			MediaPlayer mp = null;
			try {
				mp = new MediaPlayer();

				Uri rawAssetUri = Uri.parse("android.resource://com.obtazo.nemo/" + rawResId);
				mp.setDataSource(context, rawAssetUri);

				// The stream type is set before prepare, as MediaPlayer requires.
				mp.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
				mp.prepare();

			} catch (IllegalArgumentException e) {
				logger.error("error while create media player for voip sound effect.", e);
				if (mp != null) {
					mp.release();
				}
				mp = null;

			} catch (SecurityException e) {
				logger.error("error while create media player for voip sound effect.", e);
				if (mp != null) {
					mp.release();
				}
				mp = null;

			} catch (IllegalStateException e) {
				logger.error("error while create media player for voip sound effect.", e);
				if (mp != null) {
					mp.release();
				}
				mp = null;

			} catch (IOException e) {
				logger.error("error while create media player for voip sound effect.", e);
				if (mp != null) {
					mp.release();
				}
				mp = null;
			}

			return mp;
		}

		public MediaPlayerBased(Context context, int rawResId, int repeatCount) {

			this.repeatCount = repeatCount;
			this.count = 0;

			// A null player leaves this object inert: play, completion and destroy all skip it.
			this.player = tryCreateForVoiceCall(context, rawResId);

			if (this.player != null) {
				this.player.setOnCompletionListener(this);
			}
		}

		@Override
		public void onCompletion(MediaPlayer mp) {

			if (this.player == null) {
				return;
			}

			// Trace with repeatCount 5: completions 1 to 5 raise count from 0 to 5 and restart the
			// player; the sixth completion finds count at 5 and destroys.
			if (this.count >= repeatCount) {
				this.destroy(); // internal locked
				return;
			}

			boolean locked = false;
			try {
				locked = this.lock.tryLock(1L, TimeUnit.SECONDS);
				if (locked == false) {
					return;
				}

				// Checked under the lock, so a destroy that got in first keeps the released player
				// from being restarted.
				if (this.isDestroyed() == false) {

					this.count++;

					this.player.seekTo(0);
					this.player.start();
				}

			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} finally {
				if (locked) {
					this.lock.unlock();
				}
			}
		}

		@Override
		protected void onDestroy() {
			if (this.player != null) {
				this.player.release();
			}
		}

		@Override
		protected void onPlay() {
			if (this.player != null) {
				this.player.start();
			}
		}

	}
}
