/*
 * Incoming-call screen built from an AnswerCall carried in its intent. It looks up the dialer
 * among friends and finishes if none is found; otherwise it wires the answer, reject, hangup and
 * quit buttons, takes a full wake lock, shows over the lock screen and passes the call to the
 * session through receive. Button states follow the session's canAcceptOrReject and canTalk on
 * each state change. The wake lock is released on answer, reject, hangup, after two minutes or on
 * destroy.
 */
package com.obtazo.nemo.voip;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.voip.session.AnswerCall;

public class AnswerCallActivity extends AbstractVoipSessionActivity {
	public static class CreateIntent extends Intent {

		public static AnswerCall getAnswerCall(Intent intent) {
			// Returns null when the extra is missing; findDailerFriend turns that into a finish.
			return (AnswerCall) intent.getSerializableExtra(AnswerCall.INTENT_KEY);
		}

		public CreateIntent(Context context, AnswerCall answerCall) {
			// getEnclosingClass resolves to AnswerCallActivity, so the intent targets this screen.
			super(context, CreateIntent.class.getEnclosingClass());
			// NEW_TASK lets the screen be started from a context that is not an activity.
			setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			putExtra(AnswerCall.INTENT_KEY, answerCall);
		}
	}

	/**
	 * 2 * 60 * 1000 = 120,000 ms, two minutes.
	 */
	private static final int WAKE_LOCK_TIMEOUT = 2 * 60 * 1000;

	private static final Logger logger = Logger.getInstance(AnswerCallActivity.class);

	private View answerBtn;
	private View rejectBtn;
	private View hangupBtn;
	private View quitBtn;

	private Account dialer;

	private PowerManager.WakeLock wakeLock;

	/**
	 * Kept as one instance so onDestroy can remove the pending timeout by reference.
	 */
	private final Runnable releaseLockTask = new Runnable() {
		@Override
		public void run() {
			releaseLock();
		}
	};

	/**
	 * Posts the two-minute release, and sets window flags that turn the screen on and show it
	 * above the keyguard.
	 */
	private void acquireLock() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, AnswerCallActivity.class.getName());
		wakeLock.acquire();
		handler.postDelayed(releaseLockTask, WAKE_LOCK_TIMEOUT);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}

	/**
	 * Returns null for a null call, an unknown dialer uid or an account that is not a friend.
	 */
	private Account findDailerFriend(AnswerCall answerCall) {
		if (answerCall != null) {
			Account account = NemoManagers.friendManager.findFriendByFriendId(answerCall.getDialerUid());
			if (account != null && account.isFriend()) {
				return account;
			}
		}
		return null;
	}

	@Override
	protected Account getPeer() {
		return dialer;
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(releaseLockTask);
		releaseLock();
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The intent is not replaced here, so the AnswerCall read at creation stays in use.
		super.onNewIntent(intent);
	}

	@Override
	protected void onSessionCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_answer_call);
		AnswerCall answerCall = CreateIntent.getAnswerCall(getIntent());

		dialer = findDailerFriend(answerCall);

		if (dialer == null) {
			logger.error("dialer not found or is not friend, quit");
			finish();
		} else {
			answerBtn = findViewById(R.id.answerBtn);
			rejectBtn = findViewById(R.id.rejectBtn);
			hangupBtn = findViewById(R.id.hangupBtn);
			quitBtn = findViewById(R.id.quitBtn);

			// Hangup appears once the call connects, and quit appears when the peer is lost.
			hangupBtn.setVisibility(View.GONE);
			quitBtn.setVisibility(View.GONE);

			answerBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AnalyticsServices.getInstance().voipAnswer(isWifiOn());
					// Disabling both at once means a second tap cannot send a second accept or
					// reject.
					answerBtn.setEnabled(false);
					rejectBtn.setEnabled(false);
					getVoipSession().accept();
					// Once the call is answered, the screen no longer needs to be held on.
					releaseLock();
				}
			});

			rejectBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AnalyticsServices.getInstance().voipReject();
					answerBtn.setEnabled(false);
					rejectBtn.setEnabled(false);
					getVoipSession().reject();
					releaseLock();
				}
			});

			hangupBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hangupBtn.setEnabled(false);
					getVoipSession().hangup();
					releaseLock();
				}
			});

			quitBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					quitBtn.setEnabled(false);
					hangupBtn.setEnabled(false);
					rejectBtn.setEnabled(false);
					answerBtn.setEnabled(false);
					// Quit only finishes; the session is destroyed by the base onDestroy.
					finish();
				}
			});

			// The configure helpers need the layout set above.
			configureFriend();
			configureSpeaker();
			configureMute();
			acquireLock();
			// receive runs before refreshAllStates, so the first refresh reflects the ringing
			// state.
			getVoipSession().receive(answerCall);

			refreshAllStates();
		}
	}

	@Override
	protected void onVoipSessionPeerLost() {
		// After the peer is lost, only quit stays visible.
		quitBtn.setVisibility(View.VISIBLE);
		hangupBtn.setVisibility(View.GONE);
		rejectBtn.setVisibility(View.GONE);
		answerBtn.setVisibility(View.GONE);

		// below api 11 the screen closes itself after a delay
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					AnswerCallActivity.this.finish();
				}
			}, 10 * 1000);
		}
	}

	@Override
	protected void onVoipSessionStateChanged(String desc) {
		refreshAllStates();
	}

	private void refreshAllStates() {
		answerBtn.setEnabled(getVoipSession().canAcceptOrReject());
		rejectBtn.setEnabled(getVoipSession().canAcceptOrReject());
		hangupBtn.setEnabled(getVoipSession().canTalk());
		// Never hides hangup or brings answer and reject back, so once talking the buttons stay in
		// call mode.
		if (getVoipSession().canTalk()) {
			hangupBtn.setVisibility(View.VISIBLE);
			rejectBtn.setVisibility(View.GONE);
			answerBtn.setVisibility(View.GONE);
		}
	}

	private void releaseLock() {
		// After the first release wakeLock is null, so later calls from the timeout, buttons and
		// onDestroy do nothing. On older platforms a release that throws is logged and ignored.
		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					wakeLock.release();
				} else {
					try {
						wakeLock.release();
					} catch (RuntimeException e) {
						logger.error("Ignore known wake lock bug in Android 2.x:" + e.getMessage());
					}
				}
			}
			wakeLock = null;
		}
	}
}
