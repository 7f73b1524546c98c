/*
 * Wraps Android SharedPreferences so the rest of the app reads and writes settings, account
 * details, timestamps and cached server data through typed getters and setters. Every method looks
 * up its preference file through the Context on each call, and every setter but one commits
 * synchronously, so the value is on disk when the setter returns. The notification getters chain
 * through isAllNotificationEnable, which first runs a one-time migration of an older notification
 * flag. backup and restore copy a fixed set of keys to and from a PreferenceDao. List-valued
 * settings are kept as comma-joined strings, or as JSON for campaign records.
 */
package com.obtazo.nemo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.crittercism.app.Crittercism;
import com.obtazo.aws.AwsSessionCredentialsDto;
import com.obtazo.nemo.Constants;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.NemoVersion;
import com.obtazo.nemo.R;
import com.obtazo.nemo.client.ServerInfo;
import com.obtazo.nemo.crypt.Encryption;
import com.obtazo.nemo.db.PreferenceDao;
import com.obtazo.nemo.friend.twitter.TwitterAccessToken;
import com.obtazo.nemo.json.SimpleJsonMapper;
import com.obtazo.nemo.main.CameraMode;
import com.obtazo.nemo.model.account.CompositeUid;
import com.obtazo.nemo.model.account.ProfileDto;
import com.obtazo.nemo.regist.RegistrationType;
import com.obtazo.nemo.sticker.model.AdwaysCampaignRecord;
import com.obtazo.nemo.theme.NemoThemeEnum;
import com.obtazo.util.StringLean;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.type.TypeReference;

/**
 * Central store for app settings. Most keys live in the private file "com.obtazo.nemo.regist".
 * The notification sound, vibration and the old ENABLE_NOTIFICATION flag live in the default
 * shared preferences. Favourite emoji and stickers each have a file of their own.
 */
public class Pref {
	
	/**
	 * Instance logger; in this class it reports only unreadable campaign records, while
	 * debugLogger serves backup and restore.
	 */
	private final Logger logger = Logger.getInstance();
	private final Context context;
	
	/**
	 * Keys that backup copies out and restore writes back, each paired with the type the DAO
	 * should store it as. A key left out of this map is lost across a backup and restore. A key
	 * added here must live in the main preference file, because backup reads only that file, and
	 * its type should match what the setters write, for example INT for the hour and minute keys
	 * written by setNotificationStartTime. Vibration and the ringtone URI sit in the default
	 * preferences, which backup never reads.
	 */
	private static final Map<String, PreferenceDao.Type> keysToPreserved = new HashMap<String, PreferenceDao.Type>();
	
	static {
		keysToPreserved.put("com.obtazo.nemo.USER_ID", PreferenceDao.Type.STRING);
		keysToPreserved.put("AUTO_SCHEDULE_SYNC_CONTACTS", PreferenceDao.Type.BOOLEAN);
		keysToPreserved.put("show_double_tap_to_like_artwork_description", PreferenceDao.Type.BOOLEAN);
		keysToPreserved.put("SHOW_DRAG_HANDLE_TIPS", PreferenceDao.Type.BOOLEAN);
                keysToPreserved.put("SHOW_SECRET_MSG_UNLOCK_TIPS", PreferenceDao.Type.BOOLEAN);
                keysToPreserved.put("SHOW_VOICE_MESSAGE_SETTING_TIPS", PreferenceDao.Type.BOOLEAN);
   	        keysToPreserved.put("PLAY_VOICE_MESSAGE_USING_EARPIECE", PreferenceDao.Type.BOOLEAN);
                
                keysToPreserved.put("ENABLE_ALL_NOTIFICATION", PreferenceDao.Type.BOOLEAN);
                keysToPreserved.put("ENABLE_RINGTONE_NOTIFICATION", PreferenceDao.Type.BOOLEAN);
                keysToPreserved.put("NOTIFICATION_SHOW_CONTENT", PreferenceDao.Type.BOOLEAN);
                keysToPreserved.put("cubie_head_enabled", PreferenceDao.Type.BOOLEAN);
                keysToPreserved.put("cubie_head_always_on", PreferenceDao.Type.BOOLEAN);
                keysToPreserved.put("notify_new_arrival_at_bottom", PreferenceDao.Type.BOOLEAN);
                keysToPreserved.put("forum_reply_notification", PreferenceDao.Type.BOOLEAN);
                keysToPreserved.put("notification_time_enable", PreferenceDao.Type.BOOLEAN);
                keysToPreserved.put("notification_start_time_hour", PreferenceDao.Type.INT);
                keysToPreserved.put("notification_start_time_minute", PreferenceDao.Type.INT);
                keysToPreserved.put("notification_end_time_hour", PreferenceDao.Type.INT);
                keysToPreserved.put("notification_end_time_minute", PreferenceDao.Type.INT);
                
                keysToPreserved.put("PRESS_ENTER_TO_SEND", PreferenceDao.Type.BOOLEAN);

                keysToPreserved.put("REMOVE_MEDIA_FILES", PreferenceDao.Type.BOOLEAN);
	}
	
	/**
	 * Class-level logger used by backup and restore to trace each key and to warn about refused
	 * backups or values of unknown type.
	 */
	private static final Logger debugLogger = Logger.getInstance(Pref.class);
	
	/**
	 * Holds only the Context; nothing is read until a method runs, and each method reaches its
	 * preference file through this Context.
	 */
	public Pref(Context context) {
		this.context = context;
	}
	
	/**
	 * Walks the keys actually stored in the main file rather than the whitelist, so a whitelisted
	 * key the user never set is left out of the backup instead of being written with a default.
	 * The uid under com.obtazo.nemo.USER_ID is itself whitelisted, which is what lets restore
	 * check who owns a backup. Returns true in every case.
	 */
	public boolean backup(String ownerUid, PreferenceDao preferenceDao){
		Map<String, ?> allPrefs = getNemoPreferences().getAll();
		for(String key: allPrefs.keySet()){
			if(keysToPreserved.containsKey(key)){
				Pref.debugLogger.debug("backup:" + key + " => " + allPrefs.get(key) + " of " + keysToPreserved.get(key));
				preferenceDao.put(key, allPrefs.get(key), keysToPreserved.get(key));
			}
		}
		
		return true;
	}	
	
	/**
	 * Removes all four credential keys together; with AWS_EXPIRATION gone, its default of 0 makes
	 * getAwsSessionCredentials return null until new credentials are saved.
	 */
	public void clearAwsSessionCredentials(){
		SharedPreferences.Editor e = getNemoPreferences().edit();
		e.remove("AWS_ACCESS_KEY_ID");
		e.remove("AWS_SECRET_ACCESS_KEY");
		e.remove("AWS_SESSION_TOKEN");
		e.remove("AWS_EXPIRATION");
		e.commit();
	}
	
	/**
	 * Returns null both when nothing was stored and when NemoVersion.fromString rejects the stored
	 * text; the parse failure is printed, not rethrown.
	 */
	public NemoVersion findLiteSecureProtocolIncompatibleVersion() {
		NemoVersion nemoVersion = null;
		String version = getNemoPreferences().getString("LITE_SECURE_PROTOCOL_INCOMPATIBLE_NEMO_VERSION", null);
		if (version != null) {
			try {
				nemoVersion = NemoVersion.fromString(version);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		return nemoVersion;
	}
	
	/**
	 * Returns a random UUID token and replaces it once it is blank or at least 30 minutes
	 * (1,800,000 ms) old. Example: a token generated at time T is returned again at T + 29 min,
	 * while a call at T + 30 min creates a new one and restamps LAST_GENERATE_TIME. A first call
	 * finds a blank token and a time of 0, so it generates one; getToken reads the token without
	 * renewing it.
	 */
	public String generateToken(){
		SharedPreferences pref = getNemoPreferences();
		String token = pref.getString("TOKEN", "");
		long lastGnerateTIme = pref.getLong("LAST_GENERATE_TIME", 0);
		
		if (StringLean.isBlank(token) || System.currentTimeMillis() - lastGnerateTIme >= 1000 * 60 * 30){
			SharedPreferences.Editor editor = pref.edit();
			token = UUID.randomUUID().toString();
			editor.putString("TOKEN", token);
			editor.putLong("LAST_GENERATE_TIME", System.currentTimeMillis());
			editor.commit();
		}
		return token;
	}
	
	/**
	 * Credentials are returned only while at least 12 hours of validity remain, so callers fetch
	 * fresh ones well before expiry. Example: an expiration 20 h ahead gives a DTO, one 11 h ahead
	 * gives null. Credentials that were never saved or were cleared have expiration 0 and also
	 * give null. The expiration is stored in plain form, so this check needs no decryption.
	 */
	public AwsSessionCredentialsDto getAwsSessionCredentials(){
		SharedPreferences pref = getNemoPreferences();
		long expiration = pref.getLong("AWS_EXPIRATION", 0);
		long REFRESH_THRESHOLD = 1000 * 60 * 60 * 12; // 12 hour
		if ((expiration - System.currentTimeMillis()) < REFRESH_THRESHOLD) return null;
		
		AwsSessionCredentialsDto dto = null;
		// The three strings are decrypted with the same Encryption.createDESEncryption scheme that
		// saveAwsSessionCredentials used; a GeneralSecurityException leaves dto null, so a
		// decryption failure also returns null.
		try {
			Encryption decryption = Encryption.createDESEncryption();
			
			dto = new AwsSessionCredentialsDto(
					decryption.decrypt(pref.getString("AWS_ACCESS_KEY_ID", "")),
					decryption.decrypt(pref.getString("AWS_SECRET_ACCESS_KEY", "")),
					decryption.decrypt(pref.getString("AWS_SESSION_TOKEN", "")),
					expiration
				);	
		} catch (GeneralSecurityException e) {
			// ignore
		}
		
		return dto;
	}
	
	/**
	 * With USE_DEFAULT_S3_END_POINT set, the fixed S3 host is returned whatever s3EndPoint holds;
	 * otherwise the stored endpoint is returned, which falls back to that same host when never
	 * set.
	 */
	public String getBestS3Endpoint(){
		return isUseDefaultS3EndPoint() ? "s3.amazonaws.com" : getS3EndPoint();
	}
	
	/**
	 * Unset values give flash mode null, camera id 0, and video and secret modes off;
	 * setCameraMode writes the same four keys in a single commit.
	 */
	public CameraMode getCameraMode(){
		SharedPreferences pref = getNemoPreferences();
		boolean videoMode = pref.getBoolean("CAMERA_TAB_VIDEO_MODE", false);
		boolean secretMode = pref.getBoolean("CAMERA_TAB_SECRET_MODE", false);
		String flashMode = pref.getString("CAMERA_TAB_FLASH_MODE", null);
		int cameraId = pref.getInt("CAMERA_TAB_CAMERA_ID", 0);		
		CameraMode config = new CameraMode(flashMode, cameraId, videoMode, secretMode);
		
		return config;
	}
	
	public void setCameraMode(CameraMode config){
		SharedPreferences.Editor e = getNemoPreferences().edit();
		e.putBoolean("CAMERA_TAB_VIDEO_MODE", config.isVideoMode);
		e.putBoolean("CAMERA_TAB_SECRET_MODE", config.isSecretMode);
		e.putString("CAMERA_TAB_FLASH_MODE", config.flashMode);
		e.putInt("CAMERA_TAB_CAMERA_ID", config.cameraId);
		e.commit();
	}
	
	/**
	 * Null when no user id is stored; otherwise a CompositeUid built from the uid with null as its
	 * second argument.
	 */
	public CompositeUid getComposteUid(){
		return getUid() != null ? new CompositeUid(getUid(), null): null;
	}

	public String getCountryCodeIso3166() {
		return getNemoPreferences().getString("COUNTRY_CODE_ISO3166", "");
	}
	
	public void setCountryCodeIso3166(String countryCodeIso3166) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putString("COUNTRY_CODE_ISO3166", countryCodeIso3166);
		editor.commit();
	}
	
	public String getDefaultWallpaperFileName() {
		return getNemoPreferences().getString("DEFAULT_WALLPAPER_CODE", null);
	}
	
	/**
	 * Parsed by stringToList, so an unset key gives a list holding one empty string rather than an
	 * empty list; the result is a new ArrayList the caller may change.
	 */
	public List<String> getDisabledStickerCategories(){
		return this.stringToList(getNemoPreferences().getString("DISABLED_STICKER_CATEGORIES", ""));
	}
	
	public void setDisabledStickerCategories(List<String> codes) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putString("DISABLED_STICKER_CATEGORIES", listToString(codes));
		editor.commit();
	}
	
	/**
	 * Reads the FAVORITE_EMOJI file that saveCodes writes. A missing or blank value gives an empty
	 * list; otherwise the list holds at most the first 20 codes, most recent first, even though up
	 * to 40 are stored. The trailing comma that saveCodes writes adds no element, because
	 * String.split drops trailing empty strings. Example: "d,c,a," gives [d, c, a].
	 */
	public List<String> getFavoriteEmojis(){
		String array = context.getSharedPreferences("FAVORITE_EMOJI", Context.MODE_PRIVATE).getString("FAVORITE_EMOJI", null);
		return StringLean.isBlank(array) ? Collections.<String>emptyList() : Arrays.asList(array.split(",")).subList(0, Math.min(20, Arrays.asList(array.split(",")).size()));
	}
	
	/**
	 * Works like getFavoriteEmojis, on the FAVORITE_STICKER file and key.
	 */
	public List<String> getFavoriteStickers(){
		String array = context.getSharedPreferences("FAVORITE_STICKER", Context.MODE_PRIVATE).getString("FAVORITE_STICKER", null);
		return StringLean.isBlank(array) ? Collections.<String>emptyList() : Arrays.asList(array.split(",")).subList(0, Math.min(20, Arrays.asList(array.split(",")).size()));
	}
	
	public String getFbuid() {
		return getNemoPreferences().getString("fbuid", null);
	}
	
	public void setFbuid(String fbuid) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putString("fbuid", fbuid);
		editor.commit();
	}
	
	/**
	 * Falls back to the integer resource text_size_2 when no size has been stored.
	 */
	public int getFontSize() {
		SharedPreferences sp = getNemoPreferences();
		return sp.getInt("FONT_SIZE", context.getResources().getInteger(R.integer.text_size_2));
	}
        
        public void setFontSize(int fontSize) {
            SharedPreferences.Editor editor = getNemoPreferences().edit();
            editor.putInt("FONT_SIZE", fontSize);
            editor.commit();
        }
	
	/**
	 * Creates and stores a random UUID on the first call, or whenever the stored id is blank, and
	 * returns that same id afterwards. synchronized stops two threads using this Pref instance
	 * from each generating and storing a different id.
	 */
	public synchronized String getInstallId() {
		SharedPreferences sharedPreferences = getNemoPreferences();
		String installId = sharedPreferences.getString("INSTALL_ID", "");
		if (StringUtils.isBlank(installId)){
			SharedPreferences.Editor editor = sharedPreferences.edit();
			installId = UUID.randomUUID().toString();
			editor.putString("INSTALL_ID", installId);
			editor.commit();
		}
		return installId;
	}
	
	/**
	 * Wraps the stored referrer string, which is "" when none was saved.
	 */
	public InstallReferrer getInstallReferrer() {
		SharedPreferences sharedPreferences = getNemoPreferences();
		return new InstallReferrer(sharedPreferences.getString("install_referrer", ""));
	}
	
	public void setInstallReferrer(InstallReferrer installReferrer) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putString("install_referrer", StringLean.defaultString(installReferrer.getReferrer()));
		editor.commit();
	}
	
	/**
	 * Returns -1 when no notice id has been stored.
	 */
	public long getLastReadNoticeId(){
		return getNemoPreferences().getLong("LAST_READ_NOTICE_ID", -1);
	}
	
	public void setLastReadNoticeId(long noticeId) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putLong("LAST_READ_NOTICE_ID", noticeId);
		editor.commit();
	}
	
	public long getLastResumeTime() {
		return getNemoPreferences().getLong("LAST_RESUME_TIME", 0);
	}
	
	public long getLastSubmitActivationTime(){
		return getNemoPreferences().getLong("LAST_SUBMIT_ACTIVATION_TIME", 0);
	}
	
	public String getMyIP() {
		return getNemoPreferences().getString("CLIENT_IP_ADDRESS", "");
	}
	
	public void setMyIP(String ip) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putString("CLIENT_IP_ADDRESS", ip);
		editor.commit();
	}
	
	/**
	 * Opens the main file in private mode. The default preferences and the favourites files are
	 * reached directly through the Context instead, so removeAllPreferences and backup never touch
	 * them.
	 */
	private SharedPreferences getNemoPreferences(){
		return context.getSharedPreferences("com.obtazo.nemo.regist", Context.MODE_PRIVATE);
	}
	
	/**
	 * Defaults to the running app's version string when nothing is stored.
	 */
	public String getNemoVersion(){
		SharedPreferences sharedPreferences = getNemoPreferences();
		return sharedPreferences.getString("NEMO_VERSION", Constants.CURRENT_VERSION.toString());
	}
	
	public void setNemoVersion(String version) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putString("NEMO_VERSION", version);
		editor.commit();
	}
	
	public long getNextPickS3EndPointTime(){
		return getNemoPreferences().getLong("nextPickS3EndPointTime", 0);
	}
	
	public void setNextPickS3EndPointTime(long date) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putLong("nextPickS3EndPointTime", date);
		editor.commit();
	}
	
	public String getNickname() {
		return getNemoPreferences().getString("com.obtazo.nemo.NICKNAME", "");
	}

	public String getPalPlusId() {
		return getNemoPreferences().getString("com.obtazo.nemo.PALPLUS_ID", "");
	}
        
	/**
	 * The default end is 23:00; getNotificationStartTime defaults to 08:00. The deprecated Date
	 * constructor gets fixed zeros for year, month and day, so the results differ only in hour and
	 * minute.
	 */
	public Date getNotificationEndTime(){
		SharedPreferences pref = getNemoPreferences();
		int hour = pref.getInt("notification_end_time_hour", 23);
		int minute = pref.getInt("notification_end_time_minute", 0);
		return new Date(0, 0, 0, hour, minute);
	}

        /**
         * Read from the default preferences, not the main file; null when no sound was ever
         * chosen.
         */
        public String getNotificationSound() {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.context);
            return sp.getString("NOTIFY_RING_TONE", null);
        }
	
        /**
         * Stores the URI in its string form, which is what getNotificationSound returns.
         */
        public void setNotificationSound(Uri soundUri) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.context);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("NOTIFY_RING_TONE", soundUri.toString());
            editor.commit();
        }
        
	public Date getNotificationStartTime(){
		SharedPreferences pref = getNemoPreferences();
		int hour = pref.getInt("notification_start_time_hour", 8);
		int minute = pref.getInt("notification_start_time_minute", 0);
		return new Date(0, 0, 0, hour, minute);
	}
	
	public String getPasscode() {
		return getNemoPreferences().getString("PASSCODE", null);
	}
	
	public void setPasscode(String passcode) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putString("PASSCODE", passcode);
		editor.commit();
	}

	public int getPickS3EndPointBackOffIndex(){
		return getNemoPreferences().getInt("pickS3EndPointBackOffIndex", 0);
	}
	
	public void setPickS3EndPointBackOffIndex(int index) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putInt("pickS3EndPointBackOffIndex", index);
		editor.commit();
	}
	
	public void setProfileCreateTime(long createTime) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putLong("PROFILE_CREATE_TIME", createTime);
		editor.commit();
	}
	
	public void setRegistrationType(RegistrationType registrationType) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putString("REGISTRATION_TYPE", registrationType.name());
		editor.commit();
	}
	
    /**
     * Returns false whenever the master switch is off, whatever is stored. The stored flag is read
     * after isAllNotificationEnable runs its one-time migration.
     */
    public boolean getRingtoneSetting() {
        return this.isAllNotificationEnable() && getNemoPreferences().getBoolean("ENABLE_RINGTONE_NOTIFICATION", true);
    }

	public void setRingtoneSetting(boolean value) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putBoolean("ENABLE_RINGTONE_NOTIFICATION", value);
		editor.commit();
	}
	
    public String getS3EndPoint() {
        return getNemoPreferences().getString("s3EndPoint", "s3.amazonaws.com");
    }
    
	public void setS3EndPoint(String s3EndPoint) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putString("s3EndPoint", s3EndPoint);
		editor.commit();
	}
	
	/**
	 * One key per event name: for event "sync" the key is LAST_RUN_TIME_sync. A result of 0 means
	 * the task has no recorded run.
	 */
	public long getScheduleTaskLastRunTime(String eventName){
		SharedPreferences sharedPreferences = getNemoPreferences();
		return sharedPreferences.getLong("LAST_RUN_TIME_" + eventName, 0);
	}
	
	/**
	 * Three category codes are the default. The list comes straight from Arrays.asList, so it is
	 * fixed-size: callers can replace elements but cannot add or remove them, unlike the copies
	 * that stringToList returns.
	 */
	public List<String> getSelectedStickerCategories(){
		String array = getNemoPreferences().getString("STICKER_CATEGORY", "cupcake,rabbit,rageface");
		return Arrays.asList(array.split(","));
	}
	
	/**
	 * Uses the same encoding as getDisabledStickerCategories; setSortedStickerCategories writes it
	 * back through listToString.
	 */
	public List<String> getSortedStickerCategories(){
		return this.stringToList(getNemoPreferences().getString("SORTED_STICKER_CATEGORIES", ""));
	}
	
	public void setSortedStickerCategories(List<String> codes) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putString("SORTED_STICKER_CATEGORIES", listToString(codes));
		editor.commit();
	}
	
	/**
	 * Returns the token as generateToken last stored it, without renewing it; returns "" before
	 * the first generation.
	 */
	public String getToken(){
		return getNemoPreferences().getString("TOKEN", "");
	}
	
	/**
	 * Null unless both the token and its secret are non-blank, so a half-written pair counts as no
	 * credential.
	 */
	public TwitterAccessToken getTwitterCredential() {
		SharedPreferences pref = getNemoPreferences();
		String token = pref.getString("TWITTER_CREDENTIAL_TOKEN", null);
		String tokenSecret = pref.getString("TWITTER_CREDENTIAL_TOKEN_SECRET",null);
		return StringLean.isBlank(token) || StringLean.isBlank(tokenSecret) ? null :new TwitterAccessToken(token, tokenSecret);
	}
	
	/**
	 * A stored 0 and a missing value are both reported as null.
	 */
	public Long getTwitterId(){
		long twitterId = getNemoPreferences().getLong("twitterId", 0);
		return twitterId == 0 ? null : Long.valueOf(twitterId);
	}
	
	public void setTwitterId(Long twitterId){
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putLong("twitterId", twitterId);
		editor.commit();
	}
	
	public String getUid() {
		return getNemoPreferences().getString("com.obtazo.nemo.USER_ID", null);
	}
	
	public String getUsername() {
		return getNemoPreferences().getString("com.obtazo.nemo.USER_NAME", null);
	}

	/**
	 * Gated by isAllNotificationEnable, which also runs its one-time migration. When the master
	 * switch is on, the vibration flag is read from the default preferences and defaults to on.
	 */
	public boolean getVibrationSetting() {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.context);
            boolean enableNotify = this.isAllNotificationEnable();
            return !enableNotify ? false : sp.getBoolean("NOTIFY_VIBRATION", true);
	}
        
        public void setVibrationSetting(boolean value) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.context);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("NOTIFY_VIBRATION", value);
            editor.commit();
        }
        
        /**
         * A default of three search keys applies while the key is unset; the result is a
         * fixed-size Arrays.asList list.
         */
        public List<String> getYoutubeRecentSearchKeys()  {
		String array = getNemoPreferences().getString("YOUTUBE_RECENT_SEARCH_KEY", "Cubie Messenger,K-pop,funny");
		return Arrays.asList(array.split(","));
	}
	
	public void setYoutubeRecentSearchKeys(List<String> keys){
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		// Passing null removes the key, so the next read returns the defaults again. An empty list
		// stores "", which reads back as a list holding one empty string.
		if (keys == null) {
			editor.remove("YOUTUBE_RECENT_SEARCH_KEY");
		} else {
			editor.putString("YOUTUBE_RECENT_SEARCH_KEY", listToString(keys));
		}
		editor.commit();
	}
	
	/**
	 * A blank passcode counts as unset.
	 */
	public boolean hasSetPasscode() {
		return !StringUtils.isBlank(getPasscode());
	}
	
	public boolean isAccountExists(){
		return !StringLean.isBlank(getUid());
	}
	
	public boolean isAllNotificationEnable() {
		// Users who turned off the old notification setting get vibration, ringtone and
		// notification time switched off once; the old setting is then reset.
		if (!isPreviousNotificationEnable()){
			setVibrationSetting(false);
			setRingtoneSetting(false);
			setNotificationTimeEnable(false);
			// The old flag is set back to true last, so if the process stops part-way, the
			// migration runs again on the next call. Once it has completed, later calls skip the
			// block. The getters for ringtone, vibration, chat and forum-reply notifications all
			// come through here.
			setPreviousNotification(true);
		}
		// The migration does not change ENABLE_ALL_NOTIFICATION, so the master switch keeps its
		// stored value, or its default of on.
		return getNemoPreferences().getBoolean("ENABLE_ALL_NOTIFICATION", true);
	}
	
	public void setAllNotificationEnable(boolean enable) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putBoolean("ENABLE_ALL_NOTIFICATION", enable);
		editor.commit();
	}
	
	public void setAndroidAccountCreated(boolean accountCreated) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putBoolean("ANDROID_ACCOUNT_CREATED", accountCreated);
		editor.commit();
	}
	
	public boolean isAutoRotateInChattingActivity() {
		return getNemoPreferences().getBoolean("AUTO_ROTATE_CHATTING_ACTIVITY", true);
	}
	
	public void setAutoRotateInChattingActivity(boolean enabled) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putBoolean("AUTO_ROTATE_CHATTING_ACTIVITY", enabled);
		editor.commit();
	}
	
	public void setCubieHeadEnabled(boolean enable) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putBoolean("cubie_head_enabled", enable);
		editor.commit();
	}
	
	public boolean isDebugNetWorkSpeedEnabled(){
		return getNemoPreferences().getBoolean("DEBUG_NETWORK_SPEED", false);
	}
	
	public void setDebugNetWorkSpeedEnabled(boolean enable) {
		SharedPreferences.Editor edit = getNemoPreferences().edit();
		edit.putBoolean("DEBUG_NETWORK_SPEED", enable);
		// apply writes to disk in the background, unlike the commit used by the other setters;
		// later reads through SharedPreferences in this process still see the new value at once.
		edit.apply();
	}
	
	public boolean isEnterDeleteAccount() {
		return getNemoPreferences().getBoolean("ENTER_DELETE_ACCOUNT", false);
	}
	
	public void setEnterDeleteAccount(boolean value) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putBoolean("ENTER_DELETE_ACCOUNT", value);
		editor.commit();
	}
	
	public boolean isHidePicturesFromGallery() {
		boolean value = getNemoPreferences().getBoolean("hide_pictures_from_gallery", false);
		return value;
	}
		
	public void setHidePicturesFromGallery(boolean value) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putBoolean("hide_pictures_from_gallery", value);
		editor.commit();
	}
	
	public boolean isImageFilesWrittenToFileSystem() {
		return getNemoPreferences().getBoolean("IMAGE_FILES_WRITTEN_TO_FILE_SYSTEM", false);
	}
	
	public void setImageFilesWrittenToFileSystem(boolean written) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putBoolean("IMAGE_FILES_WRITTEN_TO_FILE_SYSTEM", written);
		editor.commit();
	}
	
	public boolean isMainActivityEntered() {
		return getNemoPreferences().getBoolean("MAIN_ACTIVITY_ENTERED", false);
	}
	
	public void setMainActivityEntered(boolean firstTimeEnteringMainActivity) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putBoolean("MAIN_ACTIVITY_ENTERED", firstTimeEnteringMainActivity);
		editor.commit();
	}
	
	/**
	 * StringUtils.equals treats two nulls as equal, so when no uid is stored, a null argument
	 * returns true.
	 */
	public boolean isMe(String uid){
		return StringUtils.equals(this.getUid(), uid);
	}
	
	public boolean isMicAvailable() {
		return getNemoPreferences().getBoolean("MIC_AVAILABLE", false);
	}
	
	public void setMicAvailable(boolean micAvailable) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putBoolean("MIC_AVAILABLE", micAvailable);
		editor.commit();
	}
	
	/**
	 * Goes through isChattingNotificationEnable, so content is hidden whenever chat notifications
	 * or the master switch are off, whatever NOTIFICATION_SHOW_CONTENT holds.
	 */
	public boolean isNotificationShowContent(){
		boolean enable = this.isChattingNotificationEnable();
		return !enable ? false : getNemoPreferences().getBoolean("NOTIFICATION_SHOW_CONTENT", true);
	}
	
	public void setNotificationShowContent(boolean enable) {
		SharedPreferences.Editor edit = getNemoPreferences().edit();
		edit.putBoolean("NOTIFICATION_SHOW_CONTENT", enable);
		edit.commit();
	}
	
	/**
	 * Chat notifications default to on, but are reported as off while the master switch is off.
	 */
	public boolean isChattingNotificationEnable(){
		boolean enable = this.isAllNotificationEnable();
		return !enable ? false : getNemoPreferences().getBoolean("chatting_notification", true);
	}
	
	public void setChattingNotificationEnable(boolean enable) {
		SharedPreferences.Editor edit = getNemoPreferences().edit();
		edit.putBoolean("chatting_notification", enable);
		edit.commit();
	}
	
	public boolean isNotificationTimeEnable() {
		return getNemoPreferences().getBoolean("notification_time_enable", false);
	}
	
	public void setNotificationTimeEnable(boolean isEnabled) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putBoolean("notification_time_enable", isEnabled);
		editor.commit();
	}
	
	/**
	 * Phone connection is inferred from a non-blank phone string saved by saveAccountInfo;
	 * removeAccountInfo clears it.
	 */
	public boolean isPhoneConnected() {
		return !StringUtils.isBlank(getNemoPreferences().getString("com.obtazo.nemo.PHONE", null));
	}
	
	public boolean isPlayVoiceMessageUsingEarpiece() {
		return getNemoPreferences().getBoolean("PLAY_VOICE_MESSAGE_USING_EARPIECE", false);
	}
	
	public void setPlayVoiceMessageUsingEarpiece(boolean value) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putBoolean("PLAY_VOICE_MESSAGE_USING_EARPIECE", value);
		editor.commit();
	}
	
    public boolean isPressEnterToSend() {
		boolean value = getNemoPreferences().getBoolean("PRESS_ENTER_TO_SEND", false);
		return value;
	}
	
	public void setPressEnterToSend(boolean value) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putBoolean("PRESS_ENTER_TO_SEND", value);
		editor.commit();
	}
	
    /**
     * Reads the older ENABLE_NOTIFICATION flag from the default preferences, defaulting to true;
     * isAllNotificationEnable checks it to decide whether to migrate.
     */
    public boolean isPreviousNotificationEnable() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ENABLE_NOTIFICATION", true);
    }
    
    public boolean isRemoveMediaFiles() {
		return getNemoPreferences().getBoolean("REMOVE_MEDIA_FILES", false);
	}
	
	public void setRemoveMediaFiles(boolean autoRemove) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putBoolean("REMOVE_MEDIA_FILES", autoRemove);
		editor.commit();
	}

	public boolean isSaveOriginalPhoto() {
		boolean value = getNemoPreferences().getBoolean("SAVE_ORIGINAL_PHOTO", true);
		return value;
	}
	
	public void setSaveOriginalPhoto(boolean value) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putBoolean("SAVE_ORIGINAL_PHOTO", value);
		editor.commit();
	}
	
	public boolean isShowCustomStickerTips() {
		return getNemoPreferences().getBoolean("SHOW_CUSTOM_STICKER_TIPS", true);
	}
	
	public void setShowCustomStickerTips(boolean value) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putBoolean("SHOW_CUSTOM_STICKER_TIPS", value);
		editor.commit();
	}

	public void setShowDoubleTapToLikeArtworkDescription(boolean value) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putBoolean("show_double_tap_to_like_artwork_description", value);
		editor.commit();
	}
	
	public boolean isShowDragHandleTips() {
		return getNemoPreferences().getBoolean("SHOW_DRAG_HANDLE_TIPS", true);
	}
	
	public void setShowDragHandleTips(boolean value) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putBoolean("SHOW_DRAG_HANDLE_TIPS", value);
		editor.commit();
	}
	
	public boolean isShowSDCardMemoryLowWarning() {
		return getNemoPreferences().getBoolean("SHOW_SD_CARD_MEMORY_LOW_WARNING", true);
	}
	
	public void setShowSDCardMemoryLowWarning(boolean value) {
		getNemoPreferences().edit().putBoolean("SHOW_SD_CARD_MEMORY_LOW_WARNING", value).commit();
	}
        
        public boolean isShowSecretMessageUnlockTips() {
		return getNemoPreferences().getBoolean("SHOW_SECRET_MSG_UNLOCK_TIPS", true);
	}
	
	public void setShowSecretMessageUnlockTips(boolean value) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putBoolean("SHOW_SECRET_MSG_UNLOCK_TIPS", value);
		editor.commit();
	}
        
        public boolean isShowVoiceMessageSettingTips() {
		return getNemoPreferences().getBoolean("SHOW_VOICE_MESSAGE_SETTING_TIPS", true);
	}
	
        
        public void setShowVoiceMessageSettingTips(boolean value) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putBoolean("SHOW_VOICE_MESSAGE_SETTING_TIPS", value);
		editor.commit();
	}
    
    /**
     * Unlike the other notification flags, this one defaults to off, and it is also reported as
     * off whenever chat notifications are off; setSmartNotification writes the same key.
     */
    public boolean isSmartNotificationOn(){
        boolean enable = this.isChattingNotificationEnable();
        return enable ? getNemoPreferences().getBoolean("notify_new_arrival_at_bottom", false) : false;
    }
    
    public boolean isStickerShopUpdated() {
		return getNemoPreferences().getBoolean("IS_STICKER_INDEX_UPDATED", false);
	}
	
	public void setStickerShopUpdated(boolean isNew) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putBoolean("IS_STICKER_INDEX_UPDATED", isNew);
		editor.commit();
	}
	
	public void setTriggerGetCallerId(boolean hasCalled) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putBoolean("TRIGGER_GET_CALLER_ID", hasCalled);
		editor.commit();
	}
        
	public boolean isUseDefaultS3EndPoint() {
		return getNemoPreferences().getBoolean("USE_DEFAULT_S3_END_POINT", false);
	}
    public void setUseDefaultS3EndPoint(boolean enable) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putBoolean("USE_DEFAULT_S3_END_POINT", enable);
		editor.commit();
	}
	
    public boolean isUseNativeGallery() {
		boolean value = getNemoPreferences().getBoolean("USE_NATIVE_GALLERY", false);
		return value;
	}
	
    public void setUseNativeGallery(boolean value) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putBoolean("USE_NATIVE_GALLERY", value);
		editor.commit();
	}
	
	/**
	 * Parses the comma-separated "address:port" entries that saveEndPointServers writes. Data that
	 * was never saved gives an immutable empty list; saved data gives a new ArrayList. Example:
	 * "h1:80,h2:443," yields two servers, because split drops the trailing empty entry.
	 */
	public List<ServerInfo> listEndPointServers(){
		String rawData = getNemoPreferences().getString("ENDPOINT_SERVERS", null);
		List<ServerInfo> list;
		
		if (rawData != null){
			list = new ArrayList<ServerInfo>();
			String[] array = rawData.split(",");
			for (String data : array){
				// Skips the single empty entry produced by splitting an empty stored string.
				if (data.isEmpty()) continue;
				String[] attributes = data.split(":");
				// attributes[1], the text after the first colon, must parse as an int; otherwise
				// the exception propagates and the whole call fails.
				list.add(new ServerInfo(attributes[0], Integer.parseInt(attributes[1])));
			}
		} else {
			list = Collections.<ServerInfo>emptyList();
		}
		return list;
	}
	
	/**
	 * Joins with commas and no trailing comma: [a, b, c] becomes "a,b,c" and an empty list becomes
	 * "". A code that contains a comma splits into two codes when read back.
	 */
	private String listToString(List<String> codes){
		StringBuffer sb = new StringBuffer();
		for (int i = 0 ; i < codes.size() ; i++){
			sb.append(codes.get(i));
			if (i != codes.size() - 1){
				sb.append(",");
			}
		}
		return sb.toString();
	}
	
	public boolean needToInputName() {
		boolean value = getNemoPreferences().getBoolean("NEED_TO_INPUT_NAME", true);
		return value;
	}
	
	/**
	 * Removes exactly the five keys that saveAccountInfo writes and leaves every other setting in
	 * place.
	 */
	public void removeAccountInfo() {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.remove("com.obtazo.nemo.USER_ID");
		editor.remove("com.obtazo.nemo.NICKNAME");
		editor.remove("com.obtazo.nemo.USER_NAME");
		editor.remove("com.obtazo.nemo.PHONE");
		editor.remove("com.obtazo.nemo.PALPLUS_ID");
		editor.commit();
	}
	
	/**
	 * Clears only the main file; values in the default preferences and in the two favourites files
	 * survive.
	 */
	public void removeAllPreferences() {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.clear();
		editor.commit();
	}
	
	/**
	 * When the key was never set, the answer depends on the running version's patch number.
	 * setPatchChatGroupOwnerDone stores false, which then applies whatever the version.
	 */
	public boolean requirePatchChatGroupOwner(){
		boolean defaultValue = Constants.CURRENT_VERSION.getPatch() < 400;
		return getNemoPreferences().getBoolean("REQUIRE_PATCH_CHAT_GROUP_OWNER", defaultValue);
	}
	
	/**
	 * @return true if restored, false otherwise
	 */
	public boolean restore(String ownerUid, PreferenceDao backupPreferenceDao){
		// The user id inside the backup decides whether the backup belongs to ownerUid.
		String uuid = backupPreferenceDao.getString("com.obtazo.nemo.USER_ID", null);
		if (uuid == null) Pref.debugLogger.debug("uuid is null");
		
		// A backup with no stored uid is accepted for any owner; one with a different uid is
		// refused and nothing is written. Example: a backup uid "u1" with ownerUid "u1" is
		// restored; with ownerUid "u2" a warning is logged and false is returned.
		if (uuid == null || uuid.equals(ownerUid)){
			Map<String, Object> backupPrefs = backupPreferenceDao.listAll();
			
			SharedPreferences.Editor editor = getNemoPreferences().edit();
			
			// Values are only put, never cleared first, so keys missing from the backup keep their
			// current values; all restored keys land in one commit.
			for(String key: backupPrefs.keySet()){
				Object value = backupPrefs.get(key);
				Pref.debugLogger.debug("restore:" + key + " => " + value);
				
				// The runtime type of each value picks the editor method; a value of any other
				// type, including null, falls to the last branch and is logged and skipped.
				if (value instanceof Boolean){
					editor.putBoolean(key, (Boolean) value);
				} else if (value instanceof Float){
					editor.putFloat(key, (Float) value);
				} else if (value instanceof Integer){
					editor.putInt(key, (Integer) value);
				} else if (value instanceof Long){
					editor.putLong(key, (Long)value);
				} else if (value instanceof String){
					editor.putString(key, (String)value);
				} else {
					Pref.debugLogger.warn("undefined type:" + key + " => " + value);
				}
			}
			
			editor.commit();
			return true;
		} else {
			Pref.debugLogger.warn("uuid not matched:" + ownerUid + " " + uuid);
			return false;
		}
	}
	
	/**
	 * Copies four profile fields into preferences, each setter committing on its own, so a failure
	 * part-way leaves the earlier values written.
	 */
	public void restoreAccountPreferenceFromProfile(ProfileDto profile){
		setSpacePublicProfile(profile.isPublicProfile());
		setFbuid(profile.getFbuid());
		setTwitterId(profile.getTwitterId());
		updatePalPlusId(profile.getAccount().getPalPlusId());
	}
	
	/**
	 * Writes the five account keys, reads them back to check, and tries up to three times. Success
	 * on the first try returns true without reporting. Success on a later try returns true after
	 * reporting the attempt number to the crash reporter as a handled exception. After three
	 * failed checks, it reports the failure, removes the account keys so no half-saved account
	 * remains, and returns false.
	 */
	public boolean saveAccountInfo(String uid, String nickname, String username, String phone, String palPlusId){
		for (int i = 0 ; i < 3 ; i++){
			SharedPreferences.Editor editor = getNemoPreferences().edit();
			editor.putString("com.obtazo.nemo.USER_ID", uid);
			editor.putString("com.obtazo.nemo.NICKNAME", nickname);
			editor.putString("com.obtazo.nemo.USER_NAME", username);
			editor.putString("com.obtazo.nemo.PHONE", phone);
			editor.putString("com.obtazo.nemo.PALPLUS_ID", palPlusId);
			editor.commit();
		
			// The read-back goes through NemoManagers.pref, and only the uid and nickname are
			// compared; username, phone and the last id are not checked.
			if (StringUtils.equals(uid, NemoManagers.pref.getUid()) && StringUtils.equals(nickname, NemoManagers.pref.getNickname())){
				// The exception is thrown and caught at once only to give the crash reporter an
				// exception object that carries the attempt count.
				if (i > 0) {
					try {
						throw new Exception("saveAccountInfo succeeded after :" + i);
					} catch (Exception e) {
						Crittercism.logHandledException(e);
					}
				}
				return true;
			}
		}
		
		try {
			throw new Exception("saveAccountInfo failed");
		} catch (Exception e) {
			Crittercism.logHandledException(e);
			// With the keys removed, isAccountExists reports false rather than accepting a partial
			// save.
			removeAccountInfo();
		} 
		return false;
	}
	
	/**
	 * The three secret strings are encrypted before storage, while the expiration stays plain so
	 * that getAwsSessionCredentials can test freshness. Any failure is rethrown unchecked as
	 * UnsupportedOperationException. Because commit comes last, nothing is stored when encryption
	 * fails.
	 */
	public void saveAwsSessionCredentials(AwsSessionCredentialsDto awsSessionCredentialsDto){
		try {
			Encryption encryption = Encryption.createDESEncryption();
			
			SharedPreferences.Editor e = getNemoPreferences().edit();
			e.putString("AWS_ACCESS_KEY_ID", encryption.encrypt(awsSessionCredentialsDto.getAccessKeyId()));
			e.putString("AWS_SECRET_ACCESS_KEY", encryption.encrypt(awsSessionCredentialsDto.getSecretAccessKey()));
			e.putString("AWS_SESSION_TOKEN", encryption.encrypt(awsSessionCredentialsDto.getSessionToken()));
			e.putLong("AWS_EXPIRATION", awsSessionCredentialsDto.getExpiration());
			e.commit();
		} catch (Exception e){
			throw new UnsupportedOperationException(e);
		}
	}
	
	/**
	 * Merges newCodes into the comma-joined list stored under prefName, in the file of the same
	 * name. Codes already present are taken out, newCodes is reversed and put in front, and the
	 * list is capped at 40. Example: stored "a,b,c," with newCodes [c, d] gives current [a, b],
	 * reversed new codes [d, c], and stores "d,c,a,b,". Each code therefore appears once, and the
	 * last code of newCodes comes first.
	 */
	private void saveCodes(String prefName, List<String> newCodes) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		String existCodes = sharedPreferences.getString(prefName, null);
		List<String> currentCodes = new ArrayList<String>();
		if (existCodes != null) {
			currentCodes.addAll(Arrays.asList(existCodes.split(",")));
		}
		currentCodes.removeAll(newCodes);
		// Reverses the caller's list in place, so the caller sees newCodes reordered after the
		// call.
		Collections.reverse(newCodes);
		List<String> resultCodes = new ArrayList<String>();
		resultCodes.addAll(newCodes);
		resultCodes.addAll(currentCodes);
		// Codes beyond 40 are dropped from the old end; the getters then show only the first 20.
		if (resultCodes.size() > 40) {
			resultCodes = resultCodes.subList(0, 40);
		}
		// Every code is followed by a comma, the last one included; split ignores the trailing
		// comma when the value is read back.
		StringBuilder result = new StringBuilder();
		for (String code : resultCodes) {
			result.append(code + ",");
		}
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(prefName, result.toString());
		editor.commit();
	}

	public void saveDefaultWallpaperCode(String code) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putString("DEFAULT_WALLPAPER_CODE", code);
		editor.commit();
	}
	
	/**
	 * Writes "address:port," per server, the format listEndPointServers parses. An empty list
	 * stores "", which reads back as an empty list.
	 */
	public void saveEndPointServers(List<ServerInfo> endPointServers){
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		StringBuilder builder = new StringBuilder();
		for (ServerInfo serverInfo : endPointServers){
			builder.append(serverInfo.getAddress() + ":" + serverInfo.getPort() + ",");
		}
		editor.putString("ENDPOINT_SERVERS", builder.toString());
		editor.commit();
	}
	
	/**
	 * An empty list is ignored, so saveCodes always receives at least one code.
	 */
	public void saveFavoriteEmoji(List<String> newCodes) {
		if (!newCodes.isEmpty()) {
			saveCodes("FAVORITE_EMOJI", newCodes);
		}
	}
	
	/**
	 * Blank codes are ignored. The code is wrapped in a one-element list, which saveCodes reverses
	 * with no effect.
	 */
	public void saveFavoriteSticker(String code) {
		if (!StringLean.isBlank(code)) {
			saveCodes("FAVORITE_STICKER", Arrays.asList(code));
		}
	}
	
	public void saveLastSubmitActivationTime(){
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putLong("LAST_SUBMIT_ACTIVATION_TIME", System.currentTimeMillis());
		editor.commit();
	}
	
	public long getLastTrimTempCacheTime(){
		return getNemoPreferences().getLong("LAST_TRIM_TEMP_CACHE_TIME", 0);
	}
	
	public void saveLastTrimTempCacheTime(){
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putLong("LAST_TRIM_TEMP_CACHE_TIME", System.currentTimeMillis());
		editor.commit();
	}
	
	public void saveTwitterCredential(TwitterAccessToken accessToken) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putString("TWITTER_CREDENTIAL_TOKEN", accessToken.getToken());
		editor.putString("TWITTER_CREDENTIAL_TOKEN_SECRET", accessToken.getTokenSecret());
		editor.commit();
	}
	
	public void setHasDeletedChatGroup(boolean value) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putBoolean("HAS_DELETED_CHAT_GROUP", value);
		editor.commit();
	}

	/**
	 * Stamps the current time; getLastResumeTime returns 0 until the first stamp.
	 */
	public void setLastResumeTime(){
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putLong("LAST_RESUME_TIME", System.currentTimeMillis());
		editor.commit();
	}
	
	/**
	 * Stores the toString form, which findLiteSecureProtocolIncompatibleVersion parses back with
	 * NemoVersion.fromString.
	 */
	public void setLiteSecureProtocolIncompatibleVersion(NemoVersion nemoVersion) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putString("LITE_SECURE_PROTOCOL_INCOMPATIBLE_NEMO_VERSION", nemoVersion.toString());
		editor.commit();
	}
	
	public void setNeedToInputName(boolean value) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putBoolean("NEED_TO_INPUT_NAME", value);
		editor.commit();
	}
	
	public void setNotificationEndTime(int hour, int minute){
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putInt("notification_end_time_hour", hour);
		editor.putInt("notification_end_time_minute", minute);
		editor.commit();
	}
	
	public void setNotificationStartTime(int hour, int minute){
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putInt("notification_start_time_hour", hour);
		editor.putInt("notification_start_time_minute", minute);
		editor.commit();
	}
	
	public void setPatchChatGroupOwnerDone(){
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putBoolean("REQUIRE_PATCH_CHAT_GROUP_OWNER", false);
		editor.commit();
	}
	
    /**
     * Writes the old ENABLE_NOTIFICATION flag in the default preferences; the only caller is
     * isAllNotificationEnable, which uses it to mark the migration done.
     */
    private void setPreviousNotification(boolean enable){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("ENABLE_NOTIFICATION", enable);
        editor.commit();
    }
	
	public void setScheduleTaskLastRunTime(String eventName, long time) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putLong("LAST_RUN_TIME_" + eventName, time);
		editor.commit();
	}
        
	public void setShowCaseForum(boolean value) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putBoolean("SHOW_CASE_FORUM", value);
		editor.commit();
	}

	public void setShowCaseForumArticleList(boolean value) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putBoolean("SHOW_CASE_FORUM_ARTICLE_LIST", value);
		editor.commit();
	}
	
	public void setSmartNotification(boolean enable){
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putBoolean("notify_new_arrival_at_bottom", enable);
		editor.commit();
	}
	
	/**
	 * Splits on commas and copies the parts into an ArrayList, so the caller may add or remove
	 * items. An empty string yields one empty element, and split drops trailing empty elements.
	 */
	private List<String> stringToList(String string){
		String[] codes = string.split(",");
		return new ArrayList<String>(Arrays.asList(codes));
	}
	
	public void updateNickname(String nickname) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putString("com.obtazo.nemo.NICKNAME", nickname);
		editor.commit();
	    
	}
	
	public void updatePalPlusId(String palPlusId) {	
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putString("com.obtazo.nemo.PALPLUS_ID", palPlusId);
		editor.commit();
    }
	
	public String findRpcAccessToken() {
		String token = getNemoPreferences().getString("RPC_ACCESS_TOKEN", null);
		return token;
	}
	
	public void setRpcAccessToken(String rpcAccessToken) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putString("RPC_ACCESS_TOKEN", rpcAccessToken);
		editor.commit();
	}

	public void saveCurrentForumCountry(String country) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putString("CURRENT_FORUM_COUNTRY", country);
		editor.commit();
	}

	public String getCurrentForumCountry(){
		return getNemoPreferences().getString("CURRENT_FORUM_COUNTRY", "");
	}

	public boolean isSpacePublicProfile() {
		return getNemoPreferences().getBoolean("SPACE_PUBLIC_PROFILE", true);
	}
	
	public void setSpacePublicProfile(Boolean isChecked) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putBoolean("SPACE_PUBLIC_PROFILE", isChecked);
		editor.commit();
	}
	
	public boolean isForumReplyNotificationEnable() {
		boolean enable = this.isAllNotificationEnable();
		return !enable ? false : getNemoPreferences().getBoolean("forum_reply_notification", true);
	}
	
	public void setForumReplyNotification(boolean value) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putBoolean("forum_reply_notification", value);
		editor.commit();
	}
	
	public long getLastUpdateIconTimestamp(){
		return getNemoPreferences().getLong("LAST_UPDATE_ICON_TIMESTAMP", 123456);
	}
	
	public void updateLastUpdateIconTimestamp() {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putLong("LAST_UPDATE_ICON_TIMESTAMP", System.currentTimeMillis());
		editor.commit();
	}

	public long getLastUpdateCoverTimestamp(){
		return getNemoPreferences().getLong("LAST_UPDATE_COVER_TIMESTAMP", 123456);
	}
	
	public void updateLastUpdateCoverTimestamp() {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putLong("LAST_UPDATE_COVER_TIMESTAMP", System.currentTimeMillis());
		editor.commit();
	}

	public void saveForumArticleDraft(String draft) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putString("FORUM_ARTICLE_DRAFT", draft);
		editor.commit();
	}
	
	public String getForumArticleDraft(){
		return getNemoPreferences().getString("FORUM_ARTICLE_DRAFT", "");
	}
	
	public void setFavoriteBoardsPublic(Boolean isChecked) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putBoolean("PUBLIC_FAVORITE_BOARDS", isChecked);
		editor.commit();
	}
	
	/**
	 * On the first call, creates an id made of "EXCHANGE_" followed by a random UUID, stores it,
	 * and returns the stored value on every later call. Only null triggers generation, unlike
	 * getInstallId, which also regenerates a blank id.
	 */
	public String getSdkDistinctId() {
		SharedPreferences sharedPreferences = getNemoPreferences();
		String key = "PALPLUS_SDK_DISTINCT_ID";
		String distinctId = sharedPreferences.getString(key, null);
		if (distinctId == null) {
			distinctId = "EXCHANGE_" + UUID.randomUUID().toString();
			sharedPreferences.edit().putString(key, distinctId).commit();
		}
		return distinctId;
	}

	public boolean isAddPalTutorialComplete() {
		return getNemoPreferences().getBoolean("ADD_PAL_TUTORIAL_COMPLETE", false);
	}
	
	public void setAddPalTutorialComplete() {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putBoolean("ADD_PAL_TUTORIAL_COMPLETE", true);
		editor.commit();
	}

	public void setAddPalTutorialComplete(boolean value) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putBoolean("ADD_PAL_TUTORIAL_COMPLETE", value);
		editor.commit();
	}

	/**
	 * Reads the current count, defaulting to 0, and stores it plus one; the first call stores 1.
	 */
	public void increaseEnterArticleCount(){
		SharedPreferences sharedPreferences = getNemoPreferences();
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		int count = sharedPreferences.getInt("ENTER_ARTICLE_COUNT", 0);
		editor.putInt("ENTER_ARTICLE_COUNT", count+=1);
		editor.commit();
	}
	
	public int getEnterArticleCount(){
		return getNemoPreferences().getInt("ENTER_ARTICLE_COUNT", 0);
	}
	
	public boolean isShowDeletecArticle() {
		return getNemoPreferences().getBoolean("SHOW_DELETED_ARTICLE", false);
	}
	
	public void setShowDeletecArticle(boolean show) {
		SharedPreferences sharedPreferences = getNemoPreferences();
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putBoolean("SHOW_DELETED_ARTICLE", show);
		editor.commit();
	}
    
    public void setShouldShowFavoriteBoardHint(Boolean show) {
		SharedPreferences sharedPreferences = getNemoPreferences();
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putBoolean("HINT_ADD_FAVORITE", show);
		editor.commit();
    }

	public Boolean shouldShowFavoriteBoardHint() {
		return getNemoPreferences().getBoolean("HINT_ADD_FAVORITE", true);
	}

	public boolean isStickerPreviewEnabled() {
		return getNemoPreferences().getBoolean("STICKER_PREVIEW_IN_CHAT", true);
	}

	public void setStickerPreviewEnabled(boolean b) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putBoolean("STICKER_PREVIEW_IN_CHAT", b);
		editor.commit();
	}

	/**
	 * The theme is stored as the enum ordinal, so reordering the NemoThemeEnum constants would
	 * change which theme a stored number maps to.
	 */
	public NemoThemeEnum getThemeEnum() {
		return NemoThemeEnum.fromOrdinal(getNemoPreferences().getInt("THEME", NemoThemeEnum.NORMAL.ordinal()));
	}

	public void setThemeEnum(NemoThemeEnum themeEnum) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putInt("THEME", themeEnum.ordinal());
		editor.commit();
	}

	public boolean hasDeletedChatGroup() {
		return getNemoPreferences().getBoolean("HAS_DELETED_CHAT_GROUP", false);
	}

	public boolean shouldShowCaseForum() {
		return getNemoPreferences().getBoolean("SHOW_CASE_FORUM", true);
	}

	public void setSwitchCountryTutorialComplete(boolean value) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putBoolean("SWITCH_COUNTRY_TUTORIAL_COMPLETE", value);
		editor.commit();
	}

	public boolean isAutoScheduleSyncContactsEnable() {
		return getNemoPreferences().getBoolean("AUTO_SCHEDULE_SYNC_CONTACTS", false);
	}

	public void setAutoScheduleSyncContactsEnable(boolean enable) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putBoolean("AUTO_SCHEDULE_SYNC_CONTACTS", enable);
		editor.commit();
	}

	public boolean isFacebookConnected() {
		return !StringUtils.isBlank(getFbuid());
	}

	/**
	 * Disconnecting Facebook is allowed only when the account keeps another way to sign in, a
	 * connected phone.
	 */
	public boolean isAllowFacebookDisconnect() {
		return isFacebookConnected() && isPhoneConnected();
	}

	public boolean isExcludeInRecommend() {
		return getNemoPreferences().getBoolean("EXCLUDE_IN_RECOMMEND", false);
	}

	public boolean isHideContactList() {
		return getNemoPreferences().getBoolean("HIDE_CONTACT_LIST", false);
	}

	public void setHideContactList(boolean value) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putBoolean("HIDE_CONTACT_LIST", value);
		editor.commit();
	}

	public boolean isHideRecommendList() {
		return getNemoPreferences().getBoolean("HIDE_RECOMMEND_LIST", false);
	}

	public void setHideRecommendList(boolean value) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putBoolean("HIDE_RECOMMEND_LIST", value);
		editor.commit();
	}

	public boolean isShowRecentPictureGroup() {
		return getNemoPreferences().getBoolean("SHOW_RECENT_PICTURE_GROUP", true);
	}

	public boolean isHasRecentPictureFlag() {
		return getNemoPreferences().getBoolean("HAS_RECENT_PICTURE_FLAG", false);
	}

	public void setHasRecentPictureFlag(boolean value) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putBoolean("HAS_RECENT_PICTURE_FLAG", value);
		editor.commit();
	}

	public boolean isDetectExternalImage() {
		return getNemoPreferences().getBoolean("DETECT_EXTERNAL_IMAGE", true);
	}

	public long getLastDetectedExternalImageMediaId() {
		return getNemoPreferences().getLong("LAST_DETECTED_EXTERNAL_IMAGE_MEDIA_ID", 0);
	}

	public void setLastDetectedExternalImageMediaId(long mediaId) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putLong("LAST_DETECTED_EXTERNAL_IMAGE_MEDIA_ID", mediaId);
		editor.commit();
	}

	public long getLastQueryNewAchievementsTime() {
		return getNemoPreferences().getLong("LAST_QUERY_NEW_ACHIEVEMENTS_TIME", 0);
	}

	public void saveLastQueryNewAchievementsTime(long time) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putLong("LAST_QUERY_NEW_ACHIEVEMENTS_TIME", time);
		editor.commit();
	}

	public long getLastQueryRecommendFriendTime() {
		return getNemoPreferences().getLong("LAST_QUERY_RECOMMEND_FRIEND_TIME", 0);
	}

	public void saveLastQueryRecommendFriendTime() {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putLong("LAST_QUERY_RECOMMEND_FRIEND_TIME", System.currentTimeMillis());
		editor.commit();
	}

	public String getMedalRetroactiveVersion() {
		return getNemoPreferences().getString("MEDAL_RETROACTIVE_VERSION", null);
	}

	public void setMedalRetroactiveVersion(String version) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putString("MEDAL_RETROACTIVE_VERSION", version);
		editor.commit();
	}

	public long getRestoreTransactionsTime() {
		return getNemoPreferences().getLong("RESTORE_TRANSACTIONS_TIME", 0);
	}

	public void setRestoreTransactionsTime() {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putLong("RESTORE_TRANSACTIONS_TIME", System.currentTimeMillis());
		editor.commit();
	}

	/**
	 * The time of the last stored check for the item type; 0 when never checked or the last
	 * check found billing unsupported, so an unsupported type is checked again.
	 */
	public long getBillingSupportCheckTime(String itemType) {
		SharedPreferences pref = getNemoPreferences();
		if (!pref.getBoolean("BILLING_SUPPORT_" + itemType, false)) {
			return 0;
		}
		return pref.getLong("BILLING_SUPPORT_CHECK_TIME_" + itemType, 0);
	}

	/**
	 * The flag and the check time are written in one commit under keys suffixed with the item
	 * type; for type "subs" these are BILLING_SUPPORT_subs and BILLING_SUPPORT_CHECK_TIME_subs.
	 */
	public void setBillingSupport(String itemType, boolean supported) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putBoolean("BILLING_SUPPORT_" + itemType, supported);
		editor.putLong("BILLING_SUPPORT_CHECK_TIME_" + itemType, System.currentTimeMillis());
		editor.commit();
	}

	/**
	 * The campaigns the user joined, oldest first, kept as a JSON list under
	 * ADWAYS_CAMPAIGN_RECORDS; an unreadable list counts as empty.
	 */
	public List<AdwaysCampaignRecord> listAdwaysCampaignRecords() {
		List<AdwaysCampaignRecord> records = new ArrayList<AdwaysCampaignRecord>();
		String raw = getNemoPreferences().getString("ADWAYS_CAMPAIGN_RECORDS", null);
		if (raw != null) {
			try {
				// The decoded records are copied into a new ArrayList, which
				// addAdwaysCampaignRecord and removeAdwaysCampaignRecord then change and save.
				records.addAll(SimpleJsonMapper.getInstance().decode(raw, new TypeReference<List<AdwaysCampaignRecord>>() {}));
			} catch (IOException e) {
				logger.warn("unreadable adways campaign records: " + e);
			}
		}
		return records;
	}

	/**
	 * synchronized on this instance, so two adds or removes through the same Pref cannot
	 * interleave their read, change and write and lose a record.
	 */
	public synchronized void addAdwaysCampaignRecord(AdwaysCampaignRecord record) {
		List<AdwaysCampaignRecord> records = listAdwaysCampaignRecords();
		// Removing an equal record first, as judged by the record class's equals, and then
		// appending moves an existing record to the newest end instead of duplicating it. Example:
		// [A, B] plus B stays [A, B]; plus A it becomes [B, A].
		records.remove(record);
		records.add(record);
		saveAdwaysCampaignRecords(records);
	}

	public synchronized void removeAdwaysCampaignRecord(AdwaysCampaignRecord record) {
		List<AdwaysCampaignRecord> records = listAdwaysCampaignRecords();
		// Writes only when a record was actually removed, so removing an absent record leaves the
		// stored JSON untouched.
		if (records.remove(record)) {
			saveAdwaysCampaignRecords(records);
		}
	}

	/**
	 * Replaces the whole JSON list in one commit.
	 */
	private void saveAdwaysCampaignRecords(List<AdwaysCampaignRecord> records) {
		SharedPreferences.Editor editor = getNemoPreferences().edit();
		editor.putString("ADWAYS_CAMPAIGN_RECORDS", SimpleJsonMapper.getInstance().encode(records));
		editor.commit();
	}
}
