/*
 * Drives account registration on the device. It requests an SMS pincode, pulls the pincode out of
 * an incoming SMS broadcast, finds or creates a profile through the phone, Facebook or Google
 * path, and then finishes local setup. Each profile path runs afterProfileCreated to copy profile
 * data into NemoManagers.pref and then records its registration type. finishRegistration takes
 * such a profile, saves the account, starts background work, swaps the registration service for
 * the chatting service and broadcasts FINISH_SIGN_UP_ACTION. Shared state lives in the
 * NemoManagers singletons, while this object holds only a Context and a logger.
 */
package com.obtazo.nemo.regist;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.c2dm.C2DMessaging;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.android.service.ChattingAndroidService;
import com.obtazo.nemo.android.service.RegistrationAndroidService;
import com.obtazo.nemo.background.BackgroundIntentService;
import com.obtazo.nemo.background.SyncStickerRootTask;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.client.service.RegistrationService;
import com.obtazo.nemo.model.CreateAccountDuplicateException;
import com.obtazo.nemo.model.CreateAccountWithFacebookDuplicateException;
import com.obtazo.nemo.model.FacebookAuthenticationException;
import com.obtazo.nemo.model.InvalidPhoneNumberException;
import com.obtazo.nemo.model.InvalidPincodeException;
import com.obtazo.nemo.model.InvalidSmsNumberException;
import com.obtazo.nemo.model.account.AccountDto;
import com.obtazo.nemo.model.account.ProfileDto;
import com.obtazo.nemo.setting.wallpaper.WallpaperData;
import com.obtazo.nemo.util.DeviceUtil;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.NemoUIs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class RegistrationDaemon {

	/**
	 * Broadcast sent by connectPhone once the fetched profile's account info has been saved.
	 */
	public static final String FINISH_CONNECT_PHONE_ACTION = "com.obtazo.nemo.regist.FINISH_CONNECT_PHONE_ACTION";

	/**
	 * Action of the system SMS broadcast; extractSmsPincode returns null for intents with any
	 * other action.
	 */
	public static final String ANDROID_PROVIDER_TELEPHONY_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

	/**
	 * Broadcast sent as the last step of a successful finishRegistration.
	 */
	public static final String FINISH_SIGN_UP_ACTION = "com.obtazo.nemo.regist.FINISH_SIGN_UP_ACTION";

	/**
	 * Builds a one-line device description from Build fields, which the phone and Google sign-up
	 * paths send along.
	 */
	public static String createPhoneModel() {
		String phoneModel = String.format("model: %s, manufacturer: %s, deivce: %s", Build.MODEL, Build.MANUFACTURER,
				Build.DEVICE);
		return phoneModel;
	}

	/**
	 * The whole string must match: optional surrounding whitespace, an optional leading plus, at
	 * least one digit, then an optional single hash followed by more digits. So "+12345#67"
	 * passes, while "123-456" and blank input fail.
	 */
	public static boolean isValidPhoneCharacters(String rawPhone) {
		return StringUtils.isBlank(rawPhone) ? false : rawPhone.matches("\\s*\\+?[0-9]+\\#?[0-9]*\\s*");
	}

	private final Logger logger = Logger.getInstance();

	private final Context context;

	public RegistrationDaemon(Context context) {
		this.context = context;
	}

	/**
	 * Copies profile data into preferences, including create time and RPC access token, then
	 * registers the user with analytics by username and nickname.
	 */
	private void afterProfileCreated(ProfileDto profileDto) {
		NemoManagers.pref.restoreAccountPreferenceFromProfile(profileDto);
		NemoManagers.pref.setProfileCreateTime(profileDto.getCreateTime());
		NemoManagers.pref.setRpcAccessToken(profileDto.getRpcAccessToken());
		AccountDto accountDto = profileDto.getAccount();
		AnalyticsServices.getInstance().createUser(accountDto.getUsername(), accountDto.getNickname());
	}

	/**
	 * Links the phone to the stored uid and token, then fetches the user's own profile. From that
	 * profile it saves the account fields and broadcasts FINISH_CONNECT_PHONE_ACTION.
	 */
	public IFuture<Void> connectPhone(String pincode, String phoneNumber, String countryCodeIso3166) {
		return NemoManagers.userManager
				.connectPhone(NemoManagers.pref.getUid(), NemoManagers.pref.getToken(), pincode, phoneNumber,
						countryCodeIso3166)
				.flatMap(accountDto -> NemoManagers.accountDaemon.findMyProfile())
				.consume(profileDto -> {
					NemoManagers.pref.saveAccountInfo(profileDto.getAccount().getUid(), profileDto.getAccount()
							.getNickname(), profileDto.getAccount().getUsername(), profileDto.getAccount().getPhone(),
							profileDto.getAccount().getPalPlusId());
					context.sendBroadcast(new Intent(FINISH_CONNECT_PHONE_ACTION));
				});
	}

	/**
	 * Returns null when the intent is not an SMS broadcast or when no message body contains the
	 * pincode pattern.
	 */
	public String extractSmsPincode(Intent intent) {
		if (ANDROID_PROVIDER_TELEPHONY_SMS_RECEIVED.equals(intent.getAction())) {
			// retrieve all sms messages
			Object[] pdus = (Object[]) intent.getExtras().get("pdus");
			SmsMessage[] messages = new SmsMessage[pdus.length];
			// get pin code
			String pincode = null;
			// Captures the four digits right after a colon; find() searches anywhere in the body,
			// so "code:12345" yields "1234".
			Pattern p = Pattern.compile(":(\\d{4})");
			for (int i = 0; i < pdus.length; i++) {
				messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
				String body = messages[i].getMessageBody();
				Matcher m = p.matcher(body);
				if (m.find()) {
					pincode = m.group(1);
					// The first matching message wins; later PDUs are not parsed, and their array
					// slots stay null.
					break;

				}
			}
			if (pincode != null && pincode.length() == 4) {
				return pincode;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Synchronous Facebook path; checked exceptions from the registration manager propagate before
	 * any preference is written.
	 */
	public ProfileDto findOrCreateProfileWithFacebook(String fbuid, String accessToken, String nickname,
			String gender, String birthday, String locale) throws CreateAccountWithFacebookDuplicateException,
			FacebookAuthenticationException, AsyncException {
		ProfileDto profileDto = NemoManagers.registrationManager.findOrCreateProfileWithFacebook(fbuid, accessToken,
				DeviceUtil.id(context), nickname, gender, birthday, locale);
		AnalyticsServices.getInstance().finishPhoneVerification();
		afterProfileCreated(profileDto);
		NemoManagers.pref.setRegistrationType(RegistrationType.FACEBOOOK);
		return profileDto;
	}

	/**
	 * Asynchronous Google path: the analytics and preference side effects run inside map on the
	 * returned profile.
	 */
	public IFuture<ProfileDto> findOrCreateProfileWithGoogle(String idToken, String nickname) {
		return new RegistrationService(NemoManagers.rpcRestClient)
				.createProfileWithGoogle(idToken, DeviceUtil.id(context), nickname, Build.VERSION.RELEASE, createPhoneModel())
				.map(profileDto -> {
					AnalyticsServices.getInstance().finishPhoneVerification();
					afterProfileCreated(profileDto);
					NemoManagers.pref.setRegistrationType(RegistrationType.GOOGLE);
					return profileDto;
				});
	}

	/**
	 * Phone path; sends the stored token with the pincode, phone number, country code, device id,
	 * nickname, OS release and phone model.
	 */
	public ProfileDto findOrCreateProfileWithPhone(String pincode, String phoneNumber, String countryCodeIso3166,
			String nickname) throws InvalidPincodeException,
			CreateAccountDuplicateException, InvalidPhoneNumberException, AsyncException {
		String phoneModel = createPhoneModel();
		ProfileDto profileDto = NemoManagers.registrationManager
				.findOrCreateProfile(NemoManagers.pref.getToken(), pincode,
						phoneNumber, countryCodeIso3166, DeviceUtil.id(context), nickname, Build.VERSION.RELEASE,
						phoneModel);
		AnalyticsServices.getInstance().finishPhoneVerification();
		afterProfileCreated(profileDto);
		NemoManagers.pref.setRegistrationType(RegistrationType.PHONE);
		return profileDto;
	}

	public boolean finishRegistration(ProfileDto profileDto) {
		AccountDto accountDto = profileDto.getAccount();
		boolean saveAccountResult = NemoManagers.pref.saveAccountInfo(accountDto.getUid(), accountDto.getNickname(),
				accountDto.getUsername(), accountDto.getPhone(), accountDto.getPalPlusId());
		boolean result;
		// When saving the account info fails, none of the setup steps below run and false is
		// returned.
		if (!saveAccountResult) {
			result = false;
		} else {
			NemoManagers.pref.setFbuid(profileDto.getFbuid());
			NemoManagers.stickerManager.loadStickerConfig();
			NemoManagers.scheduler.init(context, System.currentTimeMillis());
			NemoManagers.pref.setTriggerGetCallerId(false);
			NemoManagers.pref.setAndroidAccountCreated(false);
			BackgroundIntentService.run(context, new SyncStickerRootTask());
			C2DMessaging.clearGcmRegistrationId(context);
			// The chatting service is started before the registration service is stopped.
			context.startService(new Intent(context, ChattingAndroidService.class));
			context.stopService(new Intent(context, RegistrationAndroidService.class));
			NemoManagers.friendManager.downloadUserIcon(context, accountDto);
			setDefaultWallpaper();
			// The broadcast goes out last, after the wallpaper and the other setup steps have been
			// triggered.
			context.sendBroadcast(new Intent(FINISH_SIGN_UP_ACTION));
			result = true;
		}
		return result;
	}

	public Map<String, String> getCountryNameAndCodeData() {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String countryIso = telephonyManager.getNetworkCountryIso();
		// An empty network country ISO yields an empty map. Otherwise the code is upper-cased with
		// the English locale, so "us" becomes "US" whatever the device locale.
		return TextUtils.isEmpty(countryIso) ? Collections.<String, String> emptyMap() : CountryNameRegionCodeUtils
				.getInstance().getData(countryIso.toUpperCase(Locale.ENGLISH));
	}

	public boolean isFirstLogin(ProfileDto profileDto) {
		// True while the profile is less than 24 hours old, counted in milliseconds: created 23
		// hours ago gives true, exactly 24 hours ago gives false.
		return System.currentTimeMillis() - profileDto.getCreateTime() < 24 * 60 * 60 * 1000;
	}

	public void requestPincode(String inputPhoneNumber, String countryCodeIso3166) throws InvalidPhoneNumberException,
			InvalidSmsNumberException, AsyncException {
		String mcc = "";
		String mnc = "";
		TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tel != null) {
			String networkOperator = tel.getNetworkOperator();
			// The operator string is split after three characters, so "12345" gives mcc "123" and
			// mnc "45"; strings of three characters or fewer leave both empty.
			if (networkOperator != null && networkOperator.length() > 3) {
				mcc = networkOperator.substring(0, 3);
				mnc = networkOperator.substring(3);
			}
		}
		NemoManagers.registrationManager.requestPincode(inputPhoneNumber, countryCodeIso3166,
				NemoManagers.pref.generateToken(), mcc, mnc);
	}

	private void setDefaultWallpaper() {
		// The wallpaper code is saved before the file is written, so it stays set even when the
		// write fails.
		NemoManagers.pref.saveDefaultWallpaperCode(WallpaperData.WALLPAPER_55.getCode());
		Bitmap resource = BitmapFactory.decodeResource(context.getResources(), R.drawable.background_v4);
		File defaultWallPaperFile = WallpaperData.WALLPAPER_55.getLocalKeyPath().toFile(NemoManagers.nemoFileService);
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(defaultWallPaperFile);
			resource.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
		} catch (FileNotFoundException e) {
			// Only a failure to open the file is caught. The finally block closes the stream
			// quietly, which also covers a stream that was never opened.
			logger.error("default wallpaper not found", e);
		}finally{
			IOUtils.closeQuietly(fileOutputStream);
		}
	}

	/**
	 * Shows its toast through the context passed in, not the field. Blank names and names over 20
	 * characters are rejected: 20 characters pass, 21 fail.
	 */
	public boolean validateName(Context context, String name) {
		boolean result;
		if (StringUtils.isBlank(name) || StringUtils.length(name) > 20) {
			NemoUIs.showToast(context, R.string.nickname_length_error);
			result = false;
		} else {
			result = true;
		}
		return result;
	}

}
