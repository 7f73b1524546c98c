/*
 * Collects a phone number, country and nickname, asks the server to send a verification SMS, then
 * opens the pincode screen and completes registration from its result. On create it wires the
 * views, fills the country from the network, fills the nickname from the device account, and
 * launches the intro screen for result. Country picks come back from the region screen through
 * onActivityResult. They update the shared ISO and calling-code fields, which applyPincode and
 * startInputPincodeActivity read. When the pincode screen returns OK, its profile goes to
 * finishRegistration, which leads either to contact import or to an uninstall prompt.
 */
package com.obtazo.nemo.regist;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crittercism.app.Crittercism;
import com.obtazo.nemo.IntroActivity;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.authenticator.AccountUtil;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.InvalidSmsNumberException;
import com.obtazo.nemo.model.account.ProfileDto;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.RpcAsyncTask;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class InputPhoneNumberActivity extends AbstractRegistActivity {
	/**
	 * Request code for the intro screen; onActivityResult ignores its result.
	 */
	private static final int CODE_INTRO = 3;
	public static final int CODE_SELECTED_REGION = 1;
	public static final int CODE_VERIFY_PINCODE = 2;
	private EditText countryCodeEditText;
	private PhoneEditText phoneNumberEditText;
	/**
	 * Calling-code digits without the plus sign, as set by updateCountryNameAndCode; shown with a
	 * leading plus and forwarded to the pincode screen.
	 */
	private String internationalCallingCode;
	/**
	 * ISO 3166 country code looked up from the country name; when it is blank, applyPincode
	 * refuses to proceed.
	 */
	private String countryCodeIso3166;
	private EditText nicknameEditText;
	/**
	 * Set while a pincode request is running, so repeated taps or IME actions don't start a second
	 * request; postExecute clears it.
	 */
	private boolean hasEnteredApplyPincode;

	/**
	 * Validates the input, requests an SMS pincode in the background, and opens the pincode screen
	 * on success. A valid number with a blank ISO code gets the same wrong-number toast. If
	 * validateName rejects the nickname, this method returns without doing anything more.
	 */
	private void applyPincode() {
		if (!phoneNumberEditText.isValid() || StringUtils.isBlank(countryCodeIso3166)) {
			Toast.makeText(this, R.string.wrong_phone_number, Toast.LENGTH_SHORT).show();
			return;
		}
		final String nickname = nicknameEditText.getText().toString();
		if (NemoManagers.registrationDaemon.validateName(this, nickname)) {
			final String inputPhoneNumber = phoneNumberEditText.getPhoneNumber();
			if (!hasEnteredApplyPincode) {
				hasEnteredApplyPincode = true;
				new RpcAsyncTask<Void, Void, Void>(this) {
					@Override
					protected Void doInBackground(Void... params) throws AsyncException, DomainException {
						// The operator string is the MCC (first three digits) followed by the MNC
						// (the rest). For example "31026" gives mcc "310" and mnc "26". Strings of
						// three characters or fewer leave both empty, as does a missing telephony
						// service.
						String mcc = "";
						String mnc = "";
						TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						if (tel != null) {
							String networkOperator = tel.getNetworkOperator();
							if (networkOperator != null) {
								if (networkOperator.length() > 3) {
									mcc = networkOperator.substring(0, 3);
									mnc = networkOperator.substring(3);
								}
							}
						}
						// The token passed here comes from generateToken; the pincode screen's
						// send-SMS flow reads pref.getToken().
						NemoManagers.registrationManager.requestPincode(inputPhoneNumber,
								countryCodeIso3166,
								NemoManagers.pref.generateToken(),
								mcc,
								mnc);
						AnalyticsServices.getInstance().beginPhoneVerification("sms");
						return null;
					}

					@Override
					protected void onPreExecute() {
						showDialog(0);
					}

					@Override
					protected void postExecute() {
						removeDialog(0);
						// Clearing the flag here lets the user submit again once the request has
						// ended.
						hasEnteredApplyPincode = false;
					}

					@Override
					protected void postExecuteFail(AsyncException exception) {
						AnalyticsServices.getInstance().beginPhoneVerificationOnError(exception);
						Toast.makeText(InputPhoneNumberActivity.this, R.string.error_please_try_later, Toast.LENGTH_SHORT).show();
					}

					@Override
					protected void postExecuteFail(final DomainException exception) {
						AnalyticsServices.getInstance().beginPhoneVerificationOnError(exception);
						// For this error, confirming the dialog still opens the pincode screen,
						// where the user can send the pincode SMS themselves. Other domain errors
						// only show a localized toast.
						if (exception instanceof InvalidSmsNumberException) {
							CustomAlertDialogBuilder.create(InputPhoneNumberActivity.this)
									.setMessage(R.string.invalid_sms_number)
									.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											startInputPincodeActivity(inputPhoneNumber, internationalCallingCode, nickname);
										}
									})
									.create().show();
						}
						else {
							NemoUIs.showToastFromI18nKey(InputPhoneNumberActivity.this, exception.getI18nKey());
						}
					}

					@Override
					protected void postExecuteSuccess(Void result) {
						startInputPincodeActivity(inputPhoneNumber, internationalCallingCode, nickname);
					}
				}.execute();
			}
		}
	}

	/**
	 * Fills the country from the network's ISO country code, uppercased for the lookup. When the
	 * network reports none, the fields stay unset until the user picks a region.
	 */
	private void loadDefaultRegion() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String countryIso = telephonyManager.getNetworkCountryIso();
		if (!TextUtils.isEmpty(countryIso)) {
			Map<String, String> map = CountryNameRegionCodeUtils.getInstance().getData(countryIso.toUpperCase());
			updateCountryNameAndCode(map.get("countryName"), map.get("countryCode"));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results from the intro screen and any non-OK results are ignored, so cancelling the
		// region picker keeps the current country.
		if (requestCode != CODE_INTRO && resultCode == RESULT_OK) {
			switch (requestCode) {
				case CODE_SELECTED_REGION:
					this.updateCountryNameAndCode(data.getStringExtra("countryName"),
							data.getStringExtra("countryCode"));
					break;
				case CODE_VERIFY_PINCODE:
					ProfileDto profileDto = InputPincodeActivity.getProfileDtoFromResult(data);
					// A blank nickname is only reported as a handled exception to Crittercism;
					// registration continues regardless.
					if (StringUtils.isBlank(profileDto.getAccount().getNickname())) {
						try {
							throw new Exception("nickname is null");
						}
						catch (Exception e) {
							Crittercism.logHandledException(e);
						}
					}
					boolean isSuccess = NemoManagers.registrationDaemon.finishRegistration(profileDto);
					if (isSuccess) {
						startActivity(new Intent(this, ImportContactsActivity.class));
						finish();
					}
					else {
						// On failure, the dialog's only button opens the system uninstall screen
						// for this app's package and closes this screen.
						CustomAlertDialogBuilder.create(this)
								.setTitle(R.string.need_reinstall_dialog_title)
								.setMessage(R.string.error_please_reinstall_dialog_message)
								.setPositiveButton(R.string.alert_dialog_confirm, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Uri packageURI = Uri.parse("package:com.obtazo.nemo");
										Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
										startActivity(uninstallIntent);
										InputPhoneNumberActivity.this.finish();
									}
								})
								.show();
					}
					break;
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps the newest intent so that startInputPincodeActivity copies its extras rather than
		// those of the intent that first created the activity.
		setIntent(intent);
	}

	@Override
	protected void onNotLoggedInCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_input_phone_number);
		ImageView privacyDescImageView = (ImageView) findViewById(R.id.privacyDescImageView);
		privacyDescImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CustomAlertDialogBuilder.create(InputPhoneNumberActivity.this)
						.setMessage(R.string.description_input_phone_number_new)
						.setPositiveButton(R.string.ok, null)
						.show();
			}
		});

		countryCodeEditText = (EditText) findViewById(R.id.selectedRegionCode);
		countryCodeEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(InputPhoneNumberActivity.this, SelectRegionActivity.class);
				// The chosen country comes back in onActivityResult under CODE_SELECTED_REGION.
				startActivityForResult(intent, CODE_SELECTED_REGION);
			}
		});
		phoneNumberEditText = (PhoneEditText) findViewById(R.id.phoneNumberEditText);
		nicknameEditText = (EditText) findViewById(R.id.nicknameEditText);

		Button applyPincodeBtn = (Button) findViewById(R.id.applyPincodeBtn);
		applyPincodeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyPincode();
			}
		});
		// The IME next action submits the form directly instead of moving focus.
		phoneNumberEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					applyPincode();
					handled = true;
				}
				return handled;
			}
		});
		phoneNumberEditText.requestFocus();

		loadDefaultRegion();

		// When the device account supplies a nickname, the field is hidden and its prefilled text
		// is what applyPincode submits. The preference flag is set to true in that case and false
		// otherwise.
		nicknameEditText.setText(AccountUtil.getDefaultNickname(this));
		if (!StringUtils.isBlank(nicknameEditText.getText().toString())) {
			NemoManagers.pref.setNeedToInputName(true);
			nicknameEditText.setVisibility(View.GONE);
		}
		else {
			NemoManagers.pref.setNeedToInputName(false);
		}

		final RelativeLayout layout = (RelativeLayout) findViewById(R.id.inputPhoneNumberBackgroundLayout);

		Button skipPhoneRegistrationBtn = (Button) findViewById(R.id.skipPhoneRegistrationBtn);
		skipPhoneRegistrationBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(InputPhoneNumberActivity.this, AlternativeRegistrationActivity.class);
				InputPhoneNumberActivity.this.startActivity(intent);
			}
		});

		// Clears any stored passcode before registration begins.
		NemoManagers.pref.setPasscode(null);

		// The intro opens on top right after setup; onActivityResult skips its result.
		Intent intent = new Intent(this, IntroActivity.class);
		startActivityForResult(intent, CODE_INTRO);
	}

	@Override
	protected void onNotLoggedResume() {
		// do nothing
	}

	/**
	 * Opens the pincode screen for result. The current intent's extras are copied first, so the
	 * four parameters put afterwards override any extras with the same names. The account-created
	 * flag is reset before verification starts.
	 */
	private void startInputPincodeActivity(String rawPhoneNumber, String internationalCallingCode, String nickname) {
		NemoManagers.pref.setAndroidAccountCreated(false);
		Intent intent = new Intent();
		intent.setClass(this, InputPincodeActivity.class);
		intent.replaceExtras(getIntent());
		intent.putExtra(InputPincodeActivity.PARAM_PHONE_NUMBER, rawPhoneNumber);
		intent.putExtra(InputPincodeActivity.PARAM_COUNTRY_CODE_ISO3166, countryCodeIso3166);
		intent.putExtra(InputPincodeActivity.PARAM_INTERNATIONAL_CALLING_CODE, internationalCallingCode);
		intent.putExtra(InputPincodeActivity.PARAM_NICKNAME, nickname);
		startActivityForResult(intent, CODE_VERIFY_PINCODE);
	}

	/**
	 * Updates both country fields from a selection. The ISO code is saved to preferences only when
	 * the name lookup finds one, but the field is overwritten either way, so an unknown name makes
	 * applyPincode reject the input. A code of "82" is shown as "+82".
	 */
	private void updateCountryNameAndCode(String countryName, String code) {
		this.countryCodeIso3166 = CountryNameRegionCodeUtils.getInstance().getCountryCodeIso3166ByCountryName(countryName);
		if (!StringUtils.isBlank(countryCodeIso3166)) {
			NemoManagers.pref.setCountryCodeIso3166(countryCodeIso3166);
		}

		this.internationalCallingCode = code;
		this.countryCodeEditText.setText("+" + internationalCallingCode);
	}
}
