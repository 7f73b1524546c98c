/*
 * Decides whether an incoming voice call is answered and launches the call screens. One active
 * voice session and one active voice message recorder are tracked in atomic references that
 * callers set and clear. tryAnswerCall runs a fixed chain of checks: active session, recorder
 * state read on the main thread, friendship, call age, and whether the phone line is idle. It then
 * accepts the call, ignores it, or queues a busy reply on a two-thread pool.
 */
package com.obtazo.nemo.voip;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.chat.voice.VoiceMessageRecorder;
import com.obtazo.nemo.client.home.HomeServerClient;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.util.DeviceUtil;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.voip.audio.VoipSounds;
import com.obtazo.nemo.voip.client.PreciseServerClock;
import com.obtazo.nemo.voip.session.AnswerBusySession;
import com.obtazo.nemo.voip.session.AnswerCall;
import com.obtazo.nemo.voip.session.TelephonyDetector;
import com.obtazo.nemo.voip.session.VoipSession;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

public class VoipDaemon {
	
	private static final Logger logger = Logger.getInstance(VoipDaemon.class);
	private final Context context;
	private final ExecutorService executor;
	private final AtomicReference<VoipSession> activeVoipSession = new AtomicReference<VoipSession>();
	private final AtomicReference<VoiceMessageRecorder> activeVoiceMessageRecorder = new AtomicReference<VoiceMessageRecorder>();
	/**
	 * Consulted only when the device clock already shows a call as stale, so a skewed local clock
	 * alone cannot expire a call.
	 */
	private final PreciseServerClock preciseServerClock;

	public VoipDaemon(Context context, HomeServerClient homeServerClient) {
		this.context = context;
		executor = Executors.newFixedThreadPool(2);
		this.preciseServerClock = new PreciseServerClock(homeServerClient);
	}
	
	public void activate(VoipSession voipSession) {
		this.activeVoipSession.set(voipSession);
	}
	
	public void activateVoiceMessageRecorder(VoiceMessageRecorder voiceMessageRecorder) {
		this.activeVoiceMessageRecorder.set(voiceMessageRecorder);
		// Registering a recorder calls destroySync on whichever voice session is currently active;
		// the session reference itself is not cleared here.
		VoipSession voipSession = this.activeVoipSession.get();
		if (voipSession != null) {
			voipSession.destroySync();
		}
	}
	
	/**
	 * Checks the recorder state on the main thread and waits up to one second for the answer.
	 */
	private boolean checkingVoiceMessageRecorderSync(final VoiceMessageRecorder voiceMessageRecorder) {
		boolean result;
		if (voiceMessageRecorder == null) {
			result = false;
		} else {
			// The recorder is queried on the main looper while this thread blocks up to one
			// second; if called on the main thread itself, the posted task cannot run before the
			// wait ends, so the check times out and reports false.
			Handler handler = new Handler(Looper.getMainLooper());
			FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>() {
				
				@Override
				public Boolean call() throws Exception {
					Boolean recording;
					if (voiceMessageRecorder.isRecording()) {
						recording = true;
					} else {
						// A recorder that is only playing back counts as not busy; its playback is
						// stopped before false is reported.
						if (voiceMessageRecorder.isPlaying()) {
							voiceMessageRecorder.stopPlay();
							logger.warn("voice message recorder is playing, force stop");
						}
						recording = false;
					}
					return recording;
				}
				
			});
			handler.post(task);
			try {
				result = (boolean) task.get(1000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				result = false;
			} catch (ExecutionException e) {
				logger.error("error while checking voiceMessageRecorder state, abort", e);
				result = false;
			} catch (TimeoutException e) {
				logger.error("check voiceMessageRecorder state timeout, abort", e);
				result = false;
			}
		}
		return result;
	}

	public void deactivate(VoipSession voipSession) {
		// Clears only if the given session is still the active one, so a late deactivate from an
		// older session cannot wipe a newer registration.
		this.activeVoipSession.compareAndSet(voipSession, null);
	}
	
	public void deactivateVoiceMessageRecorder(VoiceMessageRecorder voiceMessageRecorder) {
		this.activeVoiceMessageRecorder.compareAndSet(voiceMessageRecorder, null);
	}

	private static final long CALLING_EXPIRE_DURATION = 120000L;
	
	/**
	 * A call is expired when it is older than CALLING_EXPIRE_DURATION, confirmed against the server clock.
	 */
	private boolean isExpired(AnswerCall answerCall) {
		boolean result = false;
		// The first pass uses the device clock, and the absolute gap must reach 120000 ms before
		// the server clock is asked. Example: a call stamped 1000000 with the device at 1150000
		// gives a gap of 150000, so the server is queried; a prediction of 1100000 gives 100000,
		// and the call is kept.
		long lagTime = Math.abs(System.currentTimeMillis() - answerCall.getServerTime());
		if (lagTime >= CALLING_EXPIRE_DURATION) {
			Long found = preciseServerClock.findCurrentTimeSync();
			// With no server time the call is kept; the second gap is signed and must exceed
			// 120000 ms strictly, so a server time before the call's stamp never expires it.
			if (found != null) {
				long predictServerTime = found;
				lagTime = predictServerTime - answerCall.getServerTime();
				if (lagTime > CALLING_EXPIRE_DURATION) {
					result = true;
				}
			}
		}
		return result;
	}

	private void replyBusy(AnswerCall answerCall) {
		executor.submit(new ReplyBusyTask(answerCall, DeviceUtil.id(context)));
	}
	
	/**
	 * determine if we should answer the incoming call (i.e. we're free and the dialer is a friend).
	 */
	public boolean tryAnswerCall(AnswerCall answerCall) {
		boolean result = false;
		// Busy replies go out for an active session, a recording recorder or a non-idle phone
		// line; non-friend and expired calls are dropped with no reply, and friendship is checked
		// first so the server clock is never asked about non-friends.
		VoipSession activeVoipSession = this.activeVoipSession.get();
		if (activeVoipSession != null) {
			logger.info("new incomming call while exist voip session is active, reply busy");
			replyBusy(answerCall);
		} else {
			VoiceMessageRecorder activeVoiceMessageRecorder = this.activeVoiceMessageRecorder.get();
			if (checkingVoiceMessageRecorderSync(activeVoiceMessageRecorder)) {
				logger.info("voice message recorder is recording, reply busy");
				replyBusy(answerCall);
			} else {
				Account friend = NemoManagers.friendManager.findFriendByFriendId(answerCall.getDialerUid());
				if (friend == null || (!friend.isFriend())) {
					logger.info("incomming call from non-friend account, ignore");
				} else if (isExpired(answerCall)) {
					logger.warn("incomming call is too lag, skip");
				} else {
					if (!TelephonyDetector.isIdle(this.context)) {
						logger.info("telephone not idle, reply busy");
						replyBusy(answerCall);
					} else {
						result = true;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * 強制 samsung 音效器 reset
	 */
	public void resetSamsungAudioManagerMode() {
		VoipSounds.resetSamsungAudioManagerMode(context);
	}
	
	private static final class ReplyBusyTask implements Runnable {

		private final AnswerCall answerCall;
		private final String uniqueDeviceId;

		public ReplyBusyTask(AnswerCall answerCall, String uniqueDeviceId) {
			this.answerCall = answerCall;
			this.uniqueDeviceId = uniqueDeviceId;
		}

		@Override
		public void run() {
			AnswerBusySession answerBusySession = new AnswerBusySession(uniqueDeviceId, answerCall);
			try {
				// Waits up to 60 seconds for the busy session; destroySync runs on every path
				// through finally, and an interrupt is re-flagged on the pool thread.
				Future<Void> future = answerBusySession.start();
				future.get(60, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (ExecutionException e) {
				logger.warn("error while reply busy", e.getCause());
			} catch (TimeoutException e) {
				logger.warn("reply busy timeout");
			} finally {
				answerBusySession.destroySync();
			}
		}
	}

	/**
	 * Each launcher starts its screen from the passed context rather than the stored one, packing
	 * the arguments through that screen's CreateIntent.
	 */
	public void startDialActivity(Context context, Account receiver, String from) {
		context.startActivity(new DialActivity.CreateIntent(context, receiver, from));
	}
	
	public void startChooseReceiverActivity(Context context, List<Account> members) {
		context.startActivity(new ChooseReceiverActivity.CreateIntent(context, members));
	}

	public void startAnswerCallActivity(Context context, AnswerCall answerCall) {
		context.startActivity(new AnswerCallActivity.CreateIntent(context, answerCall));
	}

}
