/*
 * Shared logic for a voice-call screen. Once the user is logged in, it creates a VoipSession with
 * this activity as its listener, lets the subclass build its layout in onSessionCreate, then
 * registers a receiver for profile and close-system-dialog broadcasts. Session callbacks drive the
 * UI: each state change starts or stops the elapsed-time timer and call notification, shows the
 * state text, reads whether the proximity sensor may blank the screen, and passes the change to
 * the subclass. The proximity listener is added on resume and removed on pause. Subclasses supply
 * the peer, and must call the configure helpers after setting their content view, because those
 * helpers look up views by id.
 */
package com.obtazo.nemo.voip;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.nemo.BaseActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.CrittercismService;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.friend.model.CoverResult;
import com.obtazo.nemo.opus.OpusException;
import com.obtazo.nemo.profile.CoverImage;
import com.obtazo.nemo.profile.ProfileEvent;
import com.obtazo.nemo.profile.ProfileIconFactory;
import com.obtazo.nemo.profile.RoundedProfileIcon;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.voip.audio.VoipSounds;
import com.obtazo.nemo.voip.session.VoipSession;
import com.obtazo.nemo.voip.session.VoipSessionListener;
import com.obtazo.nemo.voip.session.VoipSessionReport;

public abstract class AbstractVoipSessionActivity extends BaseActivity implements SensorEventListener, VoipSessionListener {
	private static final Logger logger = Logger.getInstance(AbstractVoipSessionActivity.class);
	/**
	 * Registered at the end of onLoggedInCreate and unregistered in onDestroy; null means not
	 * registered, so an early return after a failed session leaves nothing to unregister.
	 */
	private BroadcastReceiver broadcastReceiver;

	/**
	 * Stays null when VoipSession.create threw, which is why onDestroy checks it.
	 */
	private VoipSession voipSession;
	private ImageView coverView;
	private TextView stateTextView;
	/**
	 * Null until the peer icon has been tapped ten times, so report updates must check it first.
	 */
	protected VoipDebugView voipDebugView;
	private VoipQualityView voipQualityView;
	private View speakerBtn;

	private SensorManager sensorManager;
	private Sensor proximity;
	/**
	 * Copied from voipSession.requireProximity() on every state change; while false, a near
	 * reading leaves the screen as it is.
	 */
	private boolean enableProximitySensor = false;

	/**
	 * Lets toggleTalking act only when canTalk changes, not on every state change.
	 */
	private boolean isTalking = false;
	/**
	 * Reposts itself every second, so it keeps running until removed from the handler.
	 */
	private Runnable talkingTimerTask;

	private ImageLoader imageLoader;

	protected final Handler handler = new Handler();

	/**
	 * Removing the pending post breaks the self-reposting chain, which stops the elapsed-time
	 * display.
	 */
	private void clearTalkTimer() {
		if (talkingTimerTask != null) {
			handler.removeCallbacks(talkingTimerTask);
		}
	}

	/**
	 * Needs the content view to hold friendBg, friendNickname and friendIcon, and getPeer() to be
	 * non-null.
	 */
	protected final void configureFriend() {
		coverView = (ImageView) findViewById(R.id.friendBg);

		TextView friendNickname = (TextView) findViewById(R.id.friendNickname);
		friendNickname.setText(getPeer().getScreenName());

		ImageView friendIcon = (ImageView) findViewById(R.id.friendIcon);
		// Subtracted from each icon dimension; for example, if 4 dp converts to 8 px, an 80 px
		// wide icon gets a 72 px wide rounded image.
		int paddingInPixel = NemoUIs.toPixel(this, 4);
		getImageLoader().loadImage(
				friendIcon,
				new RoundedProfileIcon(ProfileIconFactory.createIcon(getPeer()), friendIcon.getLayoutParams().width
						- paddingInPixel, friendIcon.getLayoutParams().height - paddingInPixel, R.drawable.voip_avatar_bg));

		CoverImage coverImage = new CoverImage(this, getPeer().getId());
		getImageLoader().loadImage(coverView, coverImage);

		friendIcon.setOnTouchListener(new View.OnTouchListener() {
			// The count lives in the listener and is never reset; only the tenth finger lift
			// reveals the debug view, and later lifts change nothing.
			int count = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					count++;
					if (count == 10) {
						voipDebugView = (VoipDebugView) AbstractVoipSessionActivity.this.findViewById(R.id.voipDebugView);
						voipDebugView.setVisibility(View.VISIBLE);
					}
				}
				// Returning true consumes the gesture, so the matching ACTION_UP is delivered
				// here.
				return true;
			}
		});
	}

	protected final void configureMute() {
		final View muteBtn = findViewById(R.id.muteBtn);
		muteBtn.setSelected(false);
		muteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button state is read back from the session after setting it, so it shows
				// what the session holds.
				voipSession.setMute(!voipSession.isMute());
				muteBtn.setSelected(voipSession.isMute());
			}
		});
	}

	protected final void configureSpeaker() {
		speakerBtn = findViewById(R.id.speakerBtn);
		// The initial state comes from the current audio routing, not from a stored flag.
		speakerBtn.setSelected(VoipSounds.isSpeakerMode(this));
		speakerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean speakerOn = VoipSounds.toggleSpeakerMode(AbstractVoipSessionActivity.this);
				speakerBtn.setSelected(speakerOn);
			}
		});
	}

	/**
	 * Used as the call notification's target, so tapping the notification reopens this same
	 * activity class.
	 */
	protected final Intent createBringToFrontIntent() {
		Intent bringToFront = new Intent(this, this.getClass());
		bringToFront.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		return bringToFront;
	}

	protected final Handler getHandler() {
		return handler;
	}

	protected final ImageLoader getImageLoader() {
		return imageLoader;
	}

	protected abstract Account getPeer();

	private TextView getStateTextView() {
		if (stateTextView == null) {
			stateTextView = (TextView) findViewById(R.id.stateTextView);
		}
		return stateTextView;
	}

	protected final VoipSession getVoipSession() {
		return voipSession;
	}

	/**
	 * False when the device has no Wi-Fi feature, no Wi-Fi network info exists, or it is not
	 * connected.
	 */
	protected final boolean isWifiOn() {
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI)) {
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			return mWifi == null ? false : mWifi.isConnected();
		} else {
			return false;
		}
	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	protected void onDestroy() {
		// Teardown order: stop broadcasts, destroy the session synchronously, cancel the
		// notification and timer, then undo the action-bar and brightness changes a proximity
		// reading may have left.
		if (broadcastReceiver != null) {
			unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
		if (voipSession != null) {
			voipSession.destroySync();
		}
		NemoManagers.notifyManager.cancelVoipNotification();
		clearTalkTimer();
		getSupportActionBar().show();
		getSupportActionBar().setHomeButtonEnabled(true);
		WindowManager.LayoutParams lAttrs = getWindow().getAttributes();
		// -1 hands screen brightness back to the system setting.
		float brightness = -1f;
		lAttrs.screenBrightness = brightness;
		getWindow().setAttributes(lAttrs);

		if (coverView != null) {
			Drawable drawable = coverView.getDrawable();
			if (drawable instanceof BitmapDrawable) {
				BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
				Bitmap bitmap = bitmapDrawable.getBitmap();
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
		}

		super.onDestroy();
	}

	@Override
	protected final void onLoggedInCreate(Bundle savedInstanceState) {
		getSupportActionBar().setTitle(R.string.voip_voice_call);
		imageLoader = ImageLoader.createImageLoader(this);

		try {
			voipSession = VoipSession.create(NemoManagers.pref.getUid(), this, this);
		} catch (OpusException e) {
			logger.error("Create Voip Session failed", e);
			new AlertDialog.Builder(AbstractVoipSessionActivity.this).setMessage(R.string.voip_not_support)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).create().show();

			CrittercismService.getInstance().logException(e);
			return;
		}

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		proximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		// The subclass sets the content view here, so the quality view can only be looked up after
		// this call.
		onSessionCreate(savedInstanceState);

		voipQualityView = (VoipQualityView) findViewById(R.id.voipQualityView);

		// Keeps a single registration even if this method runs again.
		if (broadcastReceiver == null) {
			broadcastReceiver = new VoipBroadcastReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ProfileEvent.class.getName());
			intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			registerReceiver(broadcastReceiver, intentFilter);
		}
	}

	@Override
	protected void onLoggedInResume() {
		super.onLoggedInResume();
		// Null when session creation failed and returned early.
		if (sensorManager != null) {
			sensorManager.registerListener(this, proximity, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	protected void onPause() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
		super.onPause();
	}

	protected abstract void onSessionCreate(Bundle savedInstanceState);

	@Override
	public final void onSensorChanged(SensorEvent event) {
		float distance = event.values[0];
		float cm = Math.abs(distance - 0.0f);
		WindowManager.LayoutParams lAttrs = getWindow().getAttributes();
		// The first child of the content frame is the root of the subclass layout.
		ViewGroup viewGroup = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
		View topLevelView = viewGroup.getChildAt(0);

		// nothing near the sensor: restore the normal screen, otherwise hide and dim it
		if (cm > 0.0001f) {
			lAttrs.flags = lAttrs.flags & (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			topLevelView.setVisibility(View.VISIBLE);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().show();
			float brightness = -1.0f;
			lAttrs.screenBrightness = brightness;
			getWindow().setAttributes(lAttrs);
		} else if (enableProximitySensor) {
			lAttrs.flags = lAttrs.flags | WindowManager.LayoutParams.FLAG_FULLSCREEN;
			topLevelView.setVisibility(View.INVISIBLE);
			getSupportActionBar().setHomeButtonEnabled(false);
			getSupportActionBar().hide();
			float brightness = 0.1f;
			lAttrs.screenBrightness = brightness;
			getWindow().setAttributes(lAttrs);
		}
	}

	@Override
	public final void onSessinoReport(VoipSessionReport report) {
		// The quality view is always updated, while the debug view is updated only once revealed.
		if (voipDebugView != null) {
			voipDebugView.updateReport(report);
		}
		voipQualityView.setQuality(report.getVoipQualityLevel());
	}

	@Override
	public final void onSessionClosed() {
		finish();
	}

	@Override
	public final void onSessionError(String desc) {
		// The error is shown in a separate activity; this screen is not finished here.
		startActivity(new VoipErrorDialogActivity.CreateIntent(this, desc));
	}

	@Override
	public final void onSessionPeerLost() {
		onVoipSessionPeerLost();
	}

	@Override
	public final void onSessionStateChanged(String desc) {
		// Runs before the state text is set, so when talking starts the text shows the description
		// for one second before the timer overwrites it with elapsed time.
		toggleTalking(getPeer());
		getStateTextView().setText(desc);
		this.enableProximitySensor = voipSession.requireProximity();
		onVoipSessionStateChanged(desc);
	}

	/**
	 * Does nothing by default; subclasses override to change their buttons.
	 */
	protected void onVoipSessionPeerLost() {
	};

	protected abstract void onVoipSessionStateChanged(String desc);

	private void toggleTalking(final Account peer) {
		// Starts the notification and timer only when canTalk turns true and stops them only when
		// it turns false; repeated states with the same canTalk do nothing.
		if (!isTalking && getVoipSession().canTalk()) {// !talking -> talking
			isTalking = true;
			NemoManagers.notifyManager.notifyVoip(peer, createBringToFrontIntent());
			clearTalkTimer();
			talkingTimerTask = new Runnable() {
				// Captured when the runnable is built, which is the moment talking starts.
				private final long startTime = System.currentTimeMillis();

				@Override
				public void run() {
					long delta = System.currentTimeMillis() - startTime;
					// For example, after 75,400 ms, delta / 1000 gives 75, shown as 01:15.
					getStateTextView().setText(DateUtils.formatElapsedTime(delta / 1000L));
					handler.postDelayed(this, 1000);
				}
			};
			// The first tick comes one second after talking starts.
			handler.postDelayed(talkingTimerTask, 1000);
		} else if (isTalking && !getVoipSession().canTalk()) {// talking ->
																// !talking
			isTalking = false;
			NemoManagers.notifyManager.cancelVoipNotification();
			clearTalkTimer();
		}
	}

	private final class VoipBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Closing system dialogs finishes the screen only while no call is connected; a live
			// call keeps it open.
			if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
				if (voipSession != null && !voipSession.canTalk()) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					});
				}
			} else if (ProfileEvent.class.getName().equals(intent.getAction())) {
				// The cover is reloaded only when the result extra is present, the event is
				// COVER_RESULT, its uid matches the peer and it succeeded; other profile events
				// are ignored.
				CoverResult coverResult = (CoverResult) intent
						.getSerializableExtra("com.obtazo.nemo.profile.KEY_COVER_RESULT");
				if (coverResult != null) {
					ProfileEvent event = (ProfileEvent) intent
							.getSerializableExtra("com.obtazo.nemo.KEY_EVENT_CODE");
					if (ProfileEvent.COVER_RESULT == event) {
						if (coverResult.getUid().equals(getPeer().getId())) {
							if (coverResult.isSuccess()) {
								CoverImage coverImage = new CoverImage(context, getPeer().getId());
								// forceReloadImage is used rather than loadImage because the same
								// peer's cover was already loaded in configureFriend.
								getImageLoader().forceReloadImage(coverView, coverImage);
							}
						}
					}
				}
			}
		}
	}
}
