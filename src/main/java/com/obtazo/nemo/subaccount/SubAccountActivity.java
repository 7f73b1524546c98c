/*
 * Lets the logged-in user create a sub-account or, once one exists, shows a pincode for it with a
 * countdown bar. On create, the sub-accounts are listed: with none, the create view's button
 * registers one; otherwise the first one is used. Both paths end in initSubAccountSession, which
 * stores subAccount and requests a pincode. Each pincode starts a one-second countdown on the
 * activity's handler that requests the next pincode at zero, until onDestroy sets destroyed.
 */
package com.obtazo.nemo.subaccount;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtazo.nemo.BaseActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.account.SubAccountDto;
import com.obtazo.nemo.model.account.TimedPincodeDto;
import com.obtazo.nemo.util.RpcAsyncTask;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SubAccountActivity extends BaseActivity {

	private final Handler handler = new Handler();
	private View createSubAccount;
	private View subAccountSession;
	private ProgressBar remainProgress;
	/**
	 * Seconds left on the current pincode; -1 until the first countdown starts.
	 */
	private int remainSeconds = -1;
	private TextView pincode;
	private Runnable countDownTask;

	protected SubAccountDto subAccount;

	/**
	 * Set in onDestroy; generatePincode and startCountDown check it so no pincode request or tick
	 * starts after the screen is gone.
	 */
	private volatile boolean destroyed;

	/**
	 * The prefix is the username with digits removed, passed through Account.unambiguousCubieId;
	 * the suffix is the username with ASCII letters removed, so 'ab12' gives 'ab' and '12'. A
	 * blank username gives an empty help text.
	 */
	private String composeCubieIdHelp() {
		String username = NemoManagers.pref.getUsername();
		final String cubieIdComposed;
		if (StringUtils.isBlank(username)) {
			cubieIdComposed = "";
		} else {
			String cubieIdPrefix = username.replaceAll("\\d+", "");
			cubieIdPrefix = Account.unambiguousCubieId(cubieIdPrefix);
			String cubieIdSuffix = username.replaceAll("[a-zA-Z]+", "");
			cubieIdComposed = String.format(getString(R.string.sub_accunt_cubie_id_help), cubieIdPrefix, cubieIdSuffix);
		}
		return cubieIdComposed;
	}

	private void generatePincode() {
		if (!destroyed) {
			// Indeterminate while waiting; startCountDown switches it back to a measured bar.
			remainProgress.setIndeterminate(true);
			new RpcAsyncTask<Void, Void, TimedPincodeDto>(this) {

				@Override
				protected TimedPincodeDto doInBackground(Void... params) throws AsyncException, DomainException {
					return NemoManagers.accountService.generateSubAccountSessionPincode(subAccount.getSubId());
				}

				@Override
				protected void postExecuteSuccess(TimedPincodeDto result) {
					pincode.setText(result.getPincode());
					startCountDown(result.getRemainSeconds(), result.getTotalSeconds());
				}

				@Override
				protected void postExecute() {
				}

			}.execute();
		}
	}

	private void initCreateSubAccount() {
		View registerSubAccountBtn = findViewById(R.id.registerSubAccountBtn);
		registerSubAccountBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Disabled during the request so repeated taps don't send several registrations;
				// postExecute enables it again.
				v.setEnabled(false);
				new RpcAsyncTask<Void, Void, SubAccountDto>(SubAccountActivity.this) {

					@Override
					protected SubAccountDto doInBackground(Void... params) throws AsyncException, DomainException {
						return NemoManagers.accountService.registerSubAccount();
					}

					@Override
					protected void postExecuteSuccess(SubAccountDto result) {
						AnalyticsServices.getInstance().registerSubAccount();
						createSubAccount.setVisibility(View.GONE);
						initSubAccountSession(result);
					}

					@Override
					protected void postExecute() {
						v.setEnabled(true);
					}
				}.execute();
			}
		});
	}

	private void initSubAccountSession(SubAccountDto subAccountDto) {
		// Set before generatePincode, which reads its sub id.
		subAccount = subAccountDto;
		TextView cubieId = (TextView) findViewById(R.id.cubieId);
		cubieId.setText(Account.unambiguousCubieId(NemoManagers.pref.getUsername()));
		subAccountSession.setVisibility(View.VISIBLE);
		generatePincode();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;
		if (countDownTask != null) {
			handler.removeCallbacks(countDownTask);
			countDownTask = null;
		}
	}

	@Override
	protected void onLoggedInCreate(Bundle savedInstanceState) {
		getSupportActionBar().setTitle(R.string.cubie_mini_setting_title);
		setContentView(R.layout.activity_sub_account);

		createSubAccount = findViewById(R.id.createSubAccount);
		subAccountSession = findViewById(R.id.subAccountSession);
		remainProgress = (ProgressBar) findViewById(R.id.remainProgress);
		pincode = (TextView) findViewById(R.id.pincode);
		TextView cubieIdHelp = (TextView) findViewById(R.id.cubiedIdHelp);
		cubieIdHelp.setText(composeCubieIdHelp());
		initCreateSubAccount();

		new RpcAsyncTask<Void, Void, List<SubAccountDto>>(this) {

			@Override
			protected List<SubAccountDto> doInBackground(Void... params) throws AsyncException, DomainException {
				return NemoManagers.accountService.listSubAccounts();
			}

			@Override
			protected void postExecuteSuccess(List<SubAccountDto> result) {
				// An empty list shows the create view; otherwise only the first sub-account is
				// used.
				if (result.isEmpty()) {
					createSubAccount.setVisibility(View.VISIBLE);
				} else {
					initSubAccountSession(result.get(0));
				}
			}

			@Override
			protected void postExecute() {
			}

		}.execute();

	}

	/**
	 * Sets the bar to the remaining share of totalSeconds, so 45 of 60 gives floor(75.0) = 75, and
	 * schedules a tick one second later that calls back here with one second less. When a tick
	 * would reach 0, it calls generatePincode instead, and that result restarts the countdown. The
	 * float cast keeps the division from truncating to 0.
	 */
	protected void startCountDown(int newRemainSeconds, final int totalSeconds) {
		if (!destroyed) {
			remainSeconds = newRemainSeconds;
			remainProgress.setIndeterminate(false);
			remainProgress.setProgress((int) Math.floor(remainSeconds / (float) totalSeconds * 100));
			countDownTask = new Runnable() {

				@Override
				public void run() {
					int nextRemainSeconds = remainSeconds - 1;
					if (nextRemainSeconds <= 0) {
						generatePincode();
					} else {
						startCountDown(nextRemainSeconds, totalSeconds);
					}
				}
			};
			handler.postDelayed(countDownTask, 1000);
		}

	}

}
