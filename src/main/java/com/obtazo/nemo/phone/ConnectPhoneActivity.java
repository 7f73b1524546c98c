/*
 * Collects a phone number and a region, asks the registration daemon in the background to send a
 * pincode, and on success opens ConnectPhonePincodeActivity with the number, ISO region code and
 * calling code. The region comes from stored country data at creation or from
 * SelectRegionActivity's result. Either way it passes through updateCountryNameAndCode, which
 * keeps the ISO code, the calling code and the "+code" field in step. The screen closes itself
 * when the finish-connect-phone broadcast arrives; that receiver is registered at creation and
 * unregistered in onDestroy.
 */
package com.obtazo.nemo.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obtazo.nemo.BaseActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.regist.CountryNameRegionCodeUtils;
import com.obtazo.nemo.regist.PhoneEditText;
import com.obtazo.nemo.regist.SelectRegionActivity;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.RpcAsyncTask;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ConnectPhoneActivity extends BaseActivity {
	
	private static final Logger logger = Logger.getInstance(ConnectPhoneActivity.class);
	private PhoneEditText phoneNumberEditText;
	private EditText countryCodeTextView;
	/**
	 * Request code that onLoggedInActivityResult matches to recognise the region picker's result.
	 */
	private static final int CODE_SELECTED_REGION = 0;
	/**
	 * Set only by updateCountryNameAndCode; while it is null or blank, applyPincode refuses to
	 * send a request.
	 */
	private String countryCodeIso3166;
	/**
	 * Calling code without the leading plus, forwarded to the pincode screen for display.
	 */
	private String internationalCallingCode;
	/**
	 * Created lazily and reset to null on unregister, so a second unregister call does nothing.
	 */
	private BroadcastReceiver receiver;

	private class RequestPincodeTask extends RpcAsyncTask<Void, Void, Void> {
		
		private String inputPhoneNumber;
		
		public RequestPincodeTask(BaseActivity activity, String inputPhoneNumber) {
			super(activity);
			this.inputPhoneNumber = inputPhoneNumber;
		}

		@Override
		protected void onPreExecute() {
			// Dialog id 4 is the one removed again in postExecute.
			showDialog(4);
		}

		@Override
		protected Void doInBackground(Void... params) throws AsyncException, DomainException {
			// Reads the countryCodeIso3166 field when the task runs, not when it was created.
			NemoManagers.registrationDaemon.requestPincode(inputPhoneNumber, countryCodeIso3166);
			return null;
		}
		
		@Override
		protected void postExecuteSuccess(Void result) {
			// Passes the raw field text, while the request itself used getPhoneNumber().
			ConnectPhonePincodeActivity.CreateIntent intent = new ConnectPhonePincodeActivity.CreateIntent(ConnectPhoneActivity.this, phoneNumberEditText.getText().toString(), countryCodeIso3166, internationalCallingCode);
			startActivity(intent);
		}

		@Override
		protected void postExecuteFail(DomainException e) {
			logger.error("NemoManagers.registrationDaemon.requestPincode DomainException", e);
			NemoUIs.showToastFromI18nKey(ConnectPhoneActivity.this, e.getI18nKey());
		}

		@Override
		protected void postExecute() {
			// Dismisses the dialog opened in onPreExecute.
			removeDialog(4);
		}

	}

	@Override
	protected void onLoggedInCreate(Bundle savedInstanceState) {
		getSupportActionBar().setTitle(R.string.connect_phone_title);

		setContentView(R.layout.activity_connect_phone);

		countryCodeTextView = (EditText) findViewById(R.id.countryCodeTextView);
		countryCodeTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), SelectRegionActivity.class);
				startActivityForResult(intent, CODE_SELECTED_REGION);
			}
		});

		phoneNumberEditText = (PhoneEditText) findViewById(R.id.phoneNumberEditText);
		phoneNumberEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the keyboard's Next action submits; any other action returns false and
				// keeps its default handling.
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					applyPincode();
					handled = true;
				}
				return handled;
			}
		});
		phoneNumberEditText.requestFocus();

		// Must run after countryCodeTextView is bound, because updateCountryNameAndCode writes to
		// it.
		loadDefaultRegionCode();

		View requestPincodeBtn = findViewById(R.id.requestPincodeBtn);
		requestPincodeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				applyPincode();
			}
		});

		registerBroadcastReceiver();
	}

	private void loadDefaultRegionCode() {
		Map<String, String> countryNameAndCodeData = NemoManagers.registrationDaemon.getCountryNameAndCodeData();
		// With no stored data the region stays unset, so requests are rejected until the user
		// picks a region.
		if (!countryNameAndCodeData.isEmpty()) {
			updateCountryNameAndCode(countryNameAndCodeData.get("countryName"), countryNameAndCodeData.get("countryCode"));
		}
	}

	@Override
	protected void onLoggedInActivityResult(int requestCode, int resultCode, Intent data) {

		// A cancelled picker leaves the current region unchanged.
		if (resultCode != RESULT_OK) {
			return;
		}

		switch (requestCode) {
		case CODE_SELECTED_REGION:
			updateCountryNameAndCode(data.getStringExtra("countryName"), data.getStringExtra("countryCode"));
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Removes the receiver registered in onLoggedInCreate before the activity is torn down.
		unregisterBroadcastReceiver();
		super.onDestroy();
	}

	private void applyPincode() {
		boolean isPhoneNumberValid = phoneNumberEditText.isValid();
		// A blank ISO code means the country name could not be resolved, and that counts as
		// invalid input.
		boolean isCountryCodeValid = StringUtils.isNotBlank(countryCodeIso3166);
		if (isPhoneNumberValid && isCountryCodeValid) {
			String inputPhoneNumber = phoneNumberEditText.getPhoneNumber();
			new RequestPincodeTask(this, inputPhoneNumber).execute();
		} else {
			// One toast covers both a bad number and a missing region.
			Toast.makeText(this, R.string.wrong_phone_number, Toast.LENGTH_SHORT).show();
		}
	}

	// Closes this screen once the phone connection flow signals it is finished
	private void registerBroadcastReceiver() {
		if (receiver == null) {
			receiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					// Any broadcast matching the filter closes the screen; the intent's contents
					// are ignored.
					finish();
				}
			};
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.obtazo.nemo.regist.FINISH_CONNECT_PHONE_ACTION");

		registerReceiver(receiver, intentFilter);
	}

	private void unregisterBroadcastReceiver() {
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
	}

	private void updateCountryNameAndCode(String countryName, String code) {
		CountryNameRegionCodeUtils utils = CountryNameRegionCodeUtils.getInstance();
		// The ISO code is looked up from the country name, not from the code argument. If the name
		// is unknown, the result is blank, the preference is left as it was and applyPincode will
		// reject the input.
		countryCodeIso3166 = utils.getCountryCodeIso3166ByCountryName(countryName);
		if (StringUtils.isNotBlank(countryCodeIso3166)) {
			NemoManagers.pref.setCountryCodeIso3166(countryCodeIso3166);
		}
		internationalCallingCode = code;
		// For example, a code of "44" shows "+44"; a null code shows "+null".
		countryCodeTextView.setText("+" + code);
	}
}
