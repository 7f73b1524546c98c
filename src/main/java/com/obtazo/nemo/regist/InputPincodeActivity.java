/*
 * Verifies the phone number with a four-digit pincode and returns the resulting profile to its
 * caller. The number, country, calling code and nickname arrive as intent extras from the
 * phone-number screen. The pincode can be typed, filled in by an SMS receiver registered while
 * this screen exists, or fetched from the server and texted from the device to the entered number.
 * Submitting calls findOrCreateProfileWithPhone and then opens the restore-data screen. If that
 * screen returns a profile, this screen sets it as the OK result under "profileDto" and finishes.
 */
package com.obtazo.nemo.regist;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.crittercism.app.Crittercism;
import com.facebook.appevents.AppEventsLogger;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.account.ProfileDto;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.RpcAsyncTask;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class InputPincodeActivity extends AbstractRegistActivity {
	private static final String ANDROID_PROVIDER_TELEPHONY_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
	public static final String KEY_ACCOUNT_CREATED = "KEY_ACCOUNT_CREATED";
	/**
	 * Dialog id of the progress dialog; the send-SMS task's showDialog(0) uses the same id.
	 */
	private static final int WAITING_CREATE_ACCOUNT_KEY = 0;
	private static final int RESTORE_DATA = 6;
	/**
	 * Extra keys that the phone-number screen fills in startInputPincodeActivity.
	 */
	protected static final String PARAM_COUNTRY_CODE_ISO3166 = "PARAM_COUNTRY_CODE_ISO3166";
	protected static final String PARAM_INTERNATIONAL_CALLING_CODE = "PARAM_INTERNATIONAL_CALLING_CODE";
	protected static final String PARAM_NICKNAME = "PARAM_NICKNAME";
	protected static final String PARAM_PHONE_NUMBER = "PARAM_PHONE_NUMBER";
	public static final String NEED_SYNC_KEY = "needSync";
	private String internationalCallingCode;
	private String countryCodeIso3166;
	private String phoneNumber;
	private String nickname;
	private EditText pincodeEditText;
	/**
	 * Makes register and unregister each happen at most once, because unregistering a receiver
	 * that isn't registered throws.
	 */
	private boolean isBroadcastReceiverRegistered = false;

	/**
	 * Scans each PDU of an incoming SMS for a colon followed by four digits, so a body ending in
	 * ":1234" yields "1234". If several parts match, the last one wins. Submission is triggered
	 * because the field holds four characters afterwards, so a four-character value already in the
	 * field triggers it even when no part matched.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ANDROID_PROVIDER_TELEPHONY_SMS_RECEIVED.equals(intent.getAction())) {
				Object[] pdus = (Object[]) intent.getExtras().get("pdus");
				SmsMessage[] messages = new SmsMessage[pdus.length];
				Pattern p = Pattern.compile(":(\\d{4})");
				for (int i = 0; i < pdus.length; i++) {
					messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
					String body = messages[i].getMessageBody();
					Matcher m = p.matcher(body);
					if (m.find()) {
						String pincode = m.group(1);
						pincodeEditText.setText(pincode);
						pincodeEditText.setSelection(pincode.length());
					}
				}
				if (pincodeEditText.getText().length() == 4) {
					applyAccount();
				}
			}
		}
	};

	/**
	 * Reads the profile from the same key that setResultOkAndFinish writes.
	 */
	public static ProfileDto getProfileDtoFromResult(Intent data) {
		return (ProfileDto)data.getSerializableExtra("profileDto");
	}

	/**
	 * Sends the field's pincode along with the number, country and nickname. Success opens the
	 * restore-data screen with the returned profile. A domain error is logged to analytics and
	 * shown as a localized toast.
	 */
	private void applyAccount() {
		new RpcAsyncTask<Void, Void, ProfileDto>(this) {
			@Override
			protected ProfileDto doInBackground(Void... params) throws AsyncException, DomainException {
				return NemoManagers.registrationDaemon.findOrCreateProfileWithPhone(pincodeEditText.getText().toString(), phoneNumber, countryCodeIso3166, nickname);
			}

			@Override
			protected void onPreExecute() {
				// Avoids showing a dialog on an activity that is already finishing.
				if (!isFinishing()) {
					showDialog(WAITING_CREATE_ACCOUNT_KEY);
				}
			}

			@Override
			protected void postExecute() {
				removeDialog(WAITING_CREATE_ACCOUNT_KEY);
			}

			@Override
			protected void postExecuteFail(DomainException exception) {
				AnalyticsServices.getInstance().phoneVerificationError("sms", exception);
				NemoUIs.showToastFromI18nKey(InputPincodeActivity.this, exception.getI18nKey());
			}

			@Override
			protected void postExecuteSuccess(ProfileDto result) {
				startRestoreDataActivity(result);
			}
		}.execute();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		// Any non-OK result ends this screen without setting a result, so the caller receives
		// RESULT_CANCELED and ignores it.
		if (resultCode != RESULT_OK) {
			finish();
		}
		else {
			switch (requestCode) {
				case RESTORE_DATA: {
					ProfileDto restoreDataProfile = RestoreDataActivity.getProfileDtoFromResult(data);
					// A blank nickname is only reported as a handled exception; the OK result is
					// still returned.
					if (restoreDataProfile != null && StringUtils.isBlank(restoreDataProfile.getAccount().getNickname())) {
						try {
							throw new Exception("nickname is null");
						}
						catch (Exception e) {
							Crittercism.logHandledException(e);
						}
					}
					if (restoreDataProfile != null) {
						setResultOkAndFinish(restoreDataProfile);
					}
					else {
						Toast.makeText(this, R.string.error_please_try_later, Toast.LENGTH_SHORT).show();
						setResult(RESULT_CANCELED);
						finish();
					}
					break;
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case WAITING_CREATE_ACCOUNT_KEY:
				dialog = NemoUIs.createProgressDialog(this, false, R.string.waiting);
				break;
			default:
				dialog = null;
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		// Unregistering here pairs with the registration done at the end of onNotLoggedInCreate.
		unregistBroadcastReceiver();
		super.onDestroy();
	}

	@Override
	protected void onNotLoggedInCreate(Bundle savedInstanceState) {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.verify_pincode_title));
		setContentView(R.layout.activity_input_pincode);
		Intent intent = getIntent();
		this.phoneNumber = intent.getStringExtra(PARAM_PHONE_NUMBER);
		this.internationalCallingCode = intent.getStringExtra(PARAM_INTERNATIONAL_CALLING_CODE);
		this.countryCodeIso3166 = intent.getStringExtra(PARAM_COUNTRY_CODE_ISO3166);
		this.nickname = intent.getStringExtra(PARAM_NICKNAME);

		// A blank nickname is reported but does not stop the screen from opening.
		if (StringUtils.isBlank(this.nickname)) {
			try {
				throw new Exception("nickname is null");
			}
			catch (Exception e) {
				Crittercism.logHandledException(e);
			}
		}
		TextView inputtedPhoneNumber = (TextView) findViewById(R.id.inputtedPhoneNumberTextView);
		// Shows "+", then the calling code, then the raw number; for example, "82" and "123"
		// display as "+82123".
		inputtedPhoneNumber.setText("+" + internationalCallingCode + phoneNumber);
		Button sendSmsBtn = (Button) findViewById(R.id.sendSmsBtn);
		TextView descriptionTextView = (TextView) findViewById(R.id.descriptionTextView);
		descriptionTextView.setText(String.format(getString(R.string.description_input_pincode_and_send_sms), getString(R.string.send_sms_by_user)));
		sendSmsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks the server for the pincode, then texts it from this device to the entered
				// number. The message body ends with a colon and the pincode, which the SMS
				// receiver's pattern matches when the message arrives.
				new RpcAsyncTask<Void, Void, String>(InputPincodeActivity.this) {
					@Override
					protected String doInBackground(Void... params) throws AsyncException, DomainException {
						String pincode = NemoManagers.registrationManager.getPincodeForSendSms(phoneNumber, countryCodeIso3166, NemoManagers.pref.getToken());
						return pincode;
					}

					@Override
					protected void onPreExecute() {
						showDialog(0);
					}

					@Override
					protected void postExecute() {
						removeDialog(0);
					}

					@Override
					protected void postExecuteSuccess(String result) {
						PendingIntent sentPI = PendingIntent.getBroadcast(InputPincodeActivity.this, 0, new Intent("SMS_SENT"), 0);
						String destinationAddress = "+" + internationalCallingCode + phoneNumber;
						SmsManager.getDefault().sendTextMessage(destinationAddress, null, "Your Cubie pincode:" + result, sentPI, null);
						AnalyticsServices.getInstance().beginPhoneVerification("send_sms_by_user");
					}
				}.execute();
			}
		});
		this.pincodeEditText = (EditText) findViewById(R.id.pincodeEditText);
		Button applyAccountBtn = (Button) findViewById(R.id.applyAccountBtn);
		applyAccountBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only an empty field is rejected here; any non-empty value, of any length, goes
				// to the server.
				if (TextUtils.isEmpty(pincodeEditText.getText())) {
					Toast.makeText(InputPincodeActivity.this, R.string.pincode_is_empty, Toast.LENGTH_SHORT).show();
				}
				else {
					applyAccount();
				}
			}
		});
		// Registered only after pincodeEditText is assigned, because onReceive writes to it.
		registBroadcastReceiver();
	}

	@Override
	protected void onPause()
	{
		// Paired with activateApp in onNotLoggedResume.
		AppEventsLogger.deactivateApp(this);
		super.onPause();
	}

	@Override
	protected void onNotLoggedResume() {
		AppEventsLogger.activateApp(this);
		final ScrollView inputPincodeScrollView = (ScrollView) findViewById(R.id.inputPincodeScrollView);
		// The scroll is posted so it runs after layout, when the scroll view knows its content
		// height.
		inputPincodeScrollView.post(new Runnable() {
			@Override
			public void run() {
				inputPincodeScrollView.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		// Every item is reported as handled; only the home arrow does anything, closing the
		// screen.
		return true;
	}

	private void registBroadcastReceiver() {
		if (!isBroadcastReceiverRegistered) {
			isBroadcastReceiverRegistered = true;
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ANDROID_PROVIDER_TELEPHONY_SMS_RECEIVED);
			registerReceiver(receiver, intentFilter);
		}
	}

	/**
	 * Logs the finish event and returns the profile under "profileDto" for the phone-number screen
	 * to read.
	 */
	private void setResultOkAndFinish(ProfileDto profileDto) {
		AppEventsLogger logger = AppEventsLogger.newLogger(this);
		logger.logEvent("finish_verification");
		Intent intent = new Intent();
		intent.putExtra("profileDto", profileDto);
		setResult(RESULT_OK, intent);
		finish();
	}

	private void startRestoreDataActivity(ProfileDto profileDto) {
		RestoreDataActivity.CreateIntent createIntent = new RestoreDataActivity.CreateIntent(this, profileDto);
		startActivityForResult(createIntent, RESTORE_DATA);
	}

	private void unregistBroadcastReceiver() {
		if (isBroadcastReceiverRegistered) {
			isBroadcastReceiverRegistered = false;
			unregisterReceiver(receiver);
		}
	}
}
