/*
 * Outgoing-call screen. It reads the receiver and an origin tag from its intent and finishes if
 * there is no receiver. Otherwise it wires the hangup and close buttons, sets up the shared peer,
 * speaker and mute views, records the dial with the Wi-Fi state and asks the session to dial from
 * the logged-in uid to the receiver. Each later state change swaps the hangup and close buttons by
 * canTalk.
 */
package com.obtazo.nemo.voip;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.util.Logger;

public class DialActivity extends AbstractVoipSessionActivity {
	public static class CreateIntent extends Intent {
		public static String getFrom(Intent intent) {
			// An origin tag such as "choose_receiver", used only for analytics.
			return intent.getStringExtra("from");
		}

		public static Account getReceiver(Intent intent) {
			return (Account) intent.getSerializableExtra("receiver");
		}

		public CreateIntent(Context context, Account receiver, String from) {
			super(context, CreateIntent.class.getEnclosingClass());
			// NEW_TASK lets the dial screen be started from a context that is not an activity.
			setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			putExtra("receiver", receiver);
			putExtra("from", from);
		}
	}

	private static final Logger logger = Logger.getInstance(DialActivity.class);

	private Account receiver;

	private View hangupBtn;
	private View closeBtn;

	@Override
	protected Account getPeer() {
		return receiver;
	}

	@Override
	protected void onSessionCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_dial);

		receiver = CreateIntent.getReceiver(getIntent());
		String from = CreateIntent.getFrom(getIntent());

		if (receiver == null) {
			logger.error("receiver not found, quit");
			finish();
		} else {
			hangupBtn = findViewById(R.id.hangupBtn);
			closeBtn = findViewById(R.id.closeBtn);

			hangupBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hangupBtn.setEnabled(false);
					closeBtn.setEnabled(false);
					// Both buttons stay disabled until the next state change, when
					// refreshAllStates re-enables whichever one is shown.
					getVoipSession().hangup();
				}
			});

			closeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeBtn.setEnabled(false);
					hangupBtn.setEnabled(false);
					// Close finishes without calling hangup; the base onDestroy destroys the
					// session.
					finish();
				}
			});

			configureFriend();
			configureSpeaker();
			configureMute();
			// Runs before dial, so the close button shows while the call is not yet connected.
			refreshAllStates();

			AnalyticsServices.getInstance().voipDial(from, isWifiOn());
			getVoipSession().dial(NemoManagers.pref.getUid(), receiver.getId());
		}
	}

	@Override
	protected void onVoipSessionStateChanged(String desc) {
		refreshAllStates();
	}

	private void refreshAllStates() {
		// After each refresh exactly one of hangup and close is visible and enabled.
		if (getVoipSession().canTalk()) {
			hangupBtn.setVisibility(View.VISIBLE);
			hangupBtn.setEnabled(true);
			closeBtn.setVisibility(View.GONE);
		} else {
			hangupBtn.setVisibility(View.GONE);
			hangupBtn.setEnabled(false);
			closeBtn.setVisibility(View.VISIBLE);
			closeBtn.setEnabled(true);
		}
	}
}
