/*
 * Takes the number, ISO code and calling code from CreateIntent extras and shows "+code" followed
 * by the number. It submits a pincode to registrationDaemon.connectPhone, either typed by the user
 * or read from an incoming SMS. The SMS receiver is registered in onLoggedInStart and removed in
 * onStop, so it listens only while the screen is started. On success it shows a toast and
 * finishes; PhoneAlreadyInUseException opens a dialog naming the existing account, and other
 * DomainExceptions show a toast.
 */
package com.obtazo.nemo.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obtazo.nemo.BaseActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.PhoneAlreadyInUseException;
import com.obtazo.nemo.util.Contexts;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;

import org.apache.commons.lang3.StringUtils;

public class ConnectPhonePincodeActivity extends BaseActivity {

	private EditText pincodeEditText;
	private String phoneNumber;
	private String countryCodeIso3166;
	private BroadcastReceiver pincodeBroadcastReceiver;

	// Fills in the pincode from an incoming SMS and submits it automatically
	private class PincodeBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// SMS messages that yield no pincode give a blank result and are ignored.
			String pincode = NemoManagers.registrationDaemon.extractSmsPincode(intent);
			if (StringUtils.isNotBlank(pincode)) {
				pincodeEditText.setText(pincode);
				// Puts the cursor after the inserted digits.
				pincodeEditText.setSelection(pincode.length());
				// Submits without waiting for a tap.
				connectPhone();
			}
		}
	}
	
	private final class OnConnectPhoneBtnClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			connectPhone();
		}
	}

	/**
	 * The extra keys here must match those read back by the private getters, which only this
	 * activity uses.
	 */
	public static class CreateIntent extends Intent {

		public CreateIntent(Context packageContext, String phoneNumber, String countryCodeIso3166, String internationalCallingCode) {
			super(packageContext, ConnectPhonePincodeActivity.class);
			putExtra("phoneNumber", phoneNumber);
			putExtra("countryCodeIso3166", countryCodeIso3166);
			putExtra("internationalCallingCode", internationalCallingCode);
		}

		private static String getPhoneNumber(Intent i) {
			return i.getStringExtra("phoneNumber");
		}

		private static String getCountryCodeIso3166(Intent i) {
			return i.getStringExtra("countryCodeIso3166");
		}

		private static String getInternationalCallingCode(Intent i) {
			return i.getStringExtra("internationalCallingCode");
		}

	}

	@Override
	protected void onLoggedInCreate(Bundle savedInstanceState) {
		getSupportActionBar().setTitle(R.string.connect_phone_pincode_title);

		setContentView(R.layout.activity_connect_phone_pincode);

		phoneNumber = CreateIntent.getPhoneNumber(getIntent());
		countryCodeIso3166 = CreateIntent.getCountryCodeIso3166(getIntent());
		String internationalCallingCode = CreateIntent.getInternationalCallingCode(getIntent());

		pincodeEditText = (EditText) findViewById(R.id.pincodeEditText);

		View connectPhoneBtn = findViewById(R.id.connectPhoneBtn);
		connectPhoneBtn.setOnClickListener(new OnConnectPhoneBtnClickListener());

		TextView inputtedPhoneNumber = (TextView) findViewById(R.id.inputtedPhoneNumberTextView);
		// For example, calling code "44" and number "7700900123" display as "+447700900123".
		inputtedPhoneNumber.setText("+" + internationalCallingCode + phoneNumber);
	}

	@Override
	protected void onLoggedInStart() {
		// Pairs with onStop, so the receiver is re-registered every time the screen becomes
		// visible again.
		registerPincodeBroadcastReceiver();
	}

	@Override
	protected void onStop() {
		// Unregisters before super.onStop; the null check makes a repeated call harmless.
		unregisterPincodeBroadcastReceiver();
		super.onStop();
	}

	private void registerPincodeBroadcastReceiver() {
		if (pincodeBroadcastReceiver == null) {
			pincodeBroadcastReceiver = new PincodeBroadcastReceiver();
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");

		registerReceiver(pincodeBroadcastReceiver, intentFilter);
	}

	private void unregisterPincodeBroadcastReceiver() {
		if (pincodeBroadcastReceiver != null) {
			unregisterReceiver(pincodeBroadcastReceiver);
			pincodeBroadcastReceiver = null;
		}
	}

	private void connectPhone() {
		// Dialog id 4 is removed again in whenComplete.
		showDialog(4);

		// The chain sends the typed or filled-in pincode with the stored number and ISO code. It
		// runs onSuccess on success and removes the dialog on completion. The
		// PhoneAlreadyInUseException handler is registered before the DomainException one.
		addToSession(NemoManagers.registrationDaemon.connectPhone(
				pincodeEditText.getText().toString(), phoneNumber, countryCodeIso3166
		))
		.consume(input -> onSuccess())
		.whenComplete(() -> removeDialog(4))
    	.consumeError(PhoneAlreadyInUseException.class, ex -> onPhoneAlreadyExistException(ex))
		.consumeError(DomainException.class, ex -> NemoUIs.showToastFromI18nKey(this, ex.getI18nKey()));
	}

    final void onPhoneAlreadyExistException(PhoneAlreadyInUseException ex) {
        int resId = Contexts.getStringResourceId(this, ex.getI18nKey());
        // The string resource named by the exception's key must take two placeholders, filled with
        // the nickname first and then the username.
        String errorMsg = String.format(getString(resId), ex.getNickname(), ex.getUsername());
        // The OK button has no listener, so it only dismisses the dialog.
        CustomAlertDialogBuilder.create(this)
        .setMessage(errorMsg)
        .setPositiveButton(R.string.ok, null)
        .show();
    }

    private void onSuccess() {
        NemoUIs.showToast(this, R.string.connect_phone_success);
        // Closes only the pincode screen after the confirmation toast.
        finish();
    }
}
