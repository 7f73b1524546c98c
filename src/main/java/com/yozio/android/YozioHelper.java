/*
 * Acts as a single shared entry point that stores the app and secret keys and the Context, then
 * uses them for event tracking, device details and module URLs. setAppKeyAndSecretKey must run
 * before the other instance methods, because they read _context. All events go to YozioEventStore.
 * Install state, the default URL and a fallback device id persist in one private SharedPreferences
 * file. getUrlForModule asks YozioApi on a background thread, falls back to the stored default
 * URL, and hands the result to the caller's callback on the main thread.
 */
package com.yozio.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import com.yozio.android.Constants.LOG_LEVEL;
import com.yozio.android.callbacks.YozioGetUrlForModuleCallback;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class YozioHelper
{

	/**
	 * Created eagerly, so getInstance never returns null, but every field stays null until
	 * setAppKeyAndSecretKey assigns it.
	 */
	private static YozioHelper _yozioHelper = new YozioHelper();
	
	private String _appKey;
	private String _secretKey;
	private String _deviceId;
	private String _defaultUrl;
	/**
	 * A lazily built cache: the first getSystemDictionary call fills it, and later calls return
	 * this same map.
	 */
	private HashMap<String, String> _systemDictionary;
	
	private Context _context;
	
	public static YozioHelper getInstance()
	{
		return _yozioHelper;
	}
	
	private YozioHelper()
	{
	}
	
	/**
	 * A static shortcut, so code without an instance reference can log through the singleton.
	 */
	public static void log(LOG_LEVEL level, String msg)
	{
		YozioHelper.getInstance().logToConsole(level, msg);
	}
	
	public void setAppKeyAndSecretKey(Context context, String appKey, String secretKey)
	{
		// save context
		_context = context;
		_appKey = appKey;
		_secretKey = secretKey;

		// The keys are validated first, so a bad key throws IllegalArgumentException before the
		// folder is made or any install or app_open event is queued.
		this.validateKeys();
		this.initYozioDirectory();
		this.trackInstall();
		// app_open is queued without a forced flush, while the install event in trackInstall
		// forces one.
		this.trackEvent("app_open", null, null, false);
	}
	
	public void initModules(String defaultUrl, String ...moduleKeys)
	{
		SharedPreferences _sharedPreferences = _context.getSharedPreferences("come.yozio.android.PREFERENCES", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = _sharedPreferences.edit();
		editor.putString("defaultUrl", defaultUrl);
		// commit writes synchronously, so getDefaultUrl can read the value in this or a later
		// session.
		editor.commit();
	}
	
	public void getUrlForModule(String moduleKey, YozioGetUrlForModuleCallback callback)
	{
		// Each call needs a new task, because an AsyncTask instance can be executed only once.
		new GetUrlForModuleTask(moduleKey, callback).execute();
	}
	
	public void trackImpressionForModule(String moduleKey)
	{
		HashMap<String, String> properties = new HashMap<String, String>();
		properties.put("custom", "true");
		this.trackEvent("module_presented", moduleKey, properties, false);
	}
	
	public void trackInviteForModule(String moduleKey, int numberOfInvitees, String channel)
	{
		// The invite count is sent as text; for example, 3 invitees gives "3".
		String value = Integer.toString(numberOfInvitees);
		HashMap<String, String> properties = new HashMap<String, String>();
		properties.put("count", value);
		properties.put("channel", channel);
		// Invites force a flush, while impressions are queued without one.
		this.trackEvent("module_invited", moduleKey, properties, true);
	}
	
	protected void trackEvent(String name, String value, HashMap<String, String> properties, boolean forceFlush)
	{
		// Both value and properties may be null, as the app_open and install calls show.
		YozioEventStore.getInstance(_context).add(name, value, properties, forceFlush);
	}

	protected void logToConsole(LOG_LEVEL level, String msg)
	{
		// Nothing is logged while the global flag is off; each level maps to the matching
		// android.util.Log priority under the tag "YOZIO".
		if(Yozio.YOZIO_ENABLE_LOGGING == true)
		{
			switch(level)
			{
				case VERBOSE:
					Log.v("YOZIO", msg);
					break;
				case DEBUG:
					Log.d("YOZIO", msg);
					break;
				case INFO:
					Log.i("YOZIO", msg);
					break;
				case WARN:
					Log.w("YOZIO", msg);
					break;
				case ERROR:
					Log.e("YOZIO", msg);
					break;
			}			
		}
	}
	
	protected void validateKeys()
	{
		// The checks run in order and stop at the first failure; a key that still contains the
		// placeholder text, such as "MY_APP_KEY", is rejected.
		if(_appKey == null)
			throw new IllegalArgumentException("!!!!!!!!!!!!!!!!!! Yozio APP_KEY cannot be nil. You can find your APP_KEY on the app overview page (Your App > Overview) on Yozio website.");
		else if(_appKey.contains("APP_KEY")) 
			throw new IllegalArgumentException("!!!!!!!!!!!!!!!!!! Please replace the APP_KEY with your own APP_KEY. You can find your APP_KEY on the app overview page (Your App > Overview) on Yozio website.");
		else if(_secretKey == null)
			throw new IllegalArgumentException("!!!!!!!!!!!!!!!!!! Yozio SECRET_KEY cannot be nil. You can find your SECRET_KEY on the app overview page (Your App > Overview) on Yozio website.");
		else if(_secretKey.contains("SECRET_KEY"))
			throw new IllegalArgumentException("!!!!!!!!!!!!!!!!!! Please replace the SECRET_KEY with your own SECRET_KEY. You can find your SECRET_KEY on the app overview page (Your App > Overview) on Yozio website.");
	}
	
	protected void initYozioDirectory()
	{
		String path = _context.getFilesDir() + File.separator + "Yozio";
		File folder = new File(path);

		// The folder is created only when absent; mkdir makes this one level under the app's
		// private files directory.
		if(!folder.exists())
			folder.mkdir();
	}
	
	protected void trackInstall()
	{
		SharedPreferences _sharedPreferences = _context.getSharedPreferences("come.yozio.android.PREFERENCES", android.content.Context.MODE_PRIVATE);
		// The flag lives in SharedPreferences, so the install event is sent once per app data set;
		// clearing app data makes it send again.
		Boolean installTracked = _sharedPreferences.getBoolean("installTracked", false);
		if(installTracked == true)
		{
			log(LOG_LEVEL.INFO, "installTracked already exists.");
		}
		else
		{
			log(LOG_LEVEL.INFO, "tracking new app install.");
			
			// track app install event
			this.trackEvent("app_install", null, null, true);
			// The flag is written only after the event is queued.
			SharedPreferences.Editor editor = _sharedPreferences.edit();
			editor.putBoolean("installTracked", true);
			editor.commit();
		}
	}
	
	public HashMap<String, String> getSystemDictionary()
	{
		if(_systemDictionary != null)
		{
			log(LOG_LEVEL.INFO, "_systemDictionary already initialized");
			return _systemDictionary;
		}
		else
		{
			log(LOG_LEVEL.INFO, "initializing new _systemDictionary");
			_systemDictionary = new HashMap<String, String>();
			_systemDictionary.put("manufacturer", android.os.Build.MANUFACTURER);
			_systemDictionary.put("hardware", android.os.Build.MODEL);
			_systemDictionary.put("os", "Android");
			_systemDictionary.put("os_version", android.os.Build.VERSION.RELEASE);
			_systemDictionary.put("country", java.util.Locale.getDefault().getCountry());
			_systemDictionary.put("language", java.util.Locale.getDefault().getLanguage());
			
			// If the package lookup fails, app_name and app_version are simply left out.
			PackageInfo packageInfo = this.getPackageInfo();
			if (packageInfo != null) {
				_systemDictionary.put("app_name", packageInfo.packageName);
				_systemDictionary.put("app_version", packageInfo.versionName);
			}

			_systemDictionary.put("time_zone_abbr",TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT, Locale.getDefault()));
			_systemDictionary.put("android_id", Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID));
			// This can differ from android_id when getYozioUDID falls back to the stored random
			// id.
			_systemDictionary.put("yozio_udid", this.getYozioUDID());
			
			String macAddress = this.getMacAddress();
			// mac_address is left out when no Wi-Fi info is available.
			if(macAddress != null)
				_systemDictionary.put("mac_address", macAddress);
			
			_systemDictionary.put("yozio_sdk_version", "yozio-android-1.0.2");
			
			log(LOG_LEVEL.INFO, "_systemDictionary: " + _systemDictionary.toString());
			return _systemDictionary;
		}
	}
	
	public String getUserAgent()
	{
		PackageInfo packageInfo = this.getPackageInfo();
		if (packageInfo != null) {
			return packageInfo.packageName + ' ' + packageInfo.versionName;
		} else {
			return "Yozio Android SDK";
		}
	}
	public String getAppKey()
	{
		return _appKey;
	}
	
	public String getDeviceId()
	{
		if(_deviceId != null)
		{
			return _deviceId;
		}
		else
		{
			// The id is computed once per process; the first call may create and persist a random
			// id.
			_deviceId = this.getYozioUDID();
			return _deviceId;
		}
	}
	
	public String getDefaultUrl()
	{
		if(_defaultUrl != null)
		{
			return _defaultUrl;
		}
		else
		{
			SharedPreferences sharedPreferences = _context.getSharedPreferences("come.yozio.android.PREFERENCES", android.content.Context.MODE_PRIVATE);
			// If initModules never stored a URL, the built-in default is returned; either way the
			// value is cached in _defaultUrl for the rest of the process.
			_defaultUrl = sharedPreferences.getString("defaultUrl", "http://default-url.com");
			return _defaultUrl;
		}
	}
	
	protected String getYozioUDID()
	{
		String yozioUDID = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// fall back to a stored random id when the android id is missing or unreliable
		if(yozioUDID == null || yozioUDID.equals("9774d56d682e549c") || yozioUDID.length() < 15)
		{
			SharedPreferences _sharedPreferences = _context.getSharedPreferences("come.yozio.android.PREFERENCES", android.content.Context.MODE_PRIVATE);
			yozioUDID = _sharedPreferences.getString("yozioudid", null);

			if(yozioUDID == null)
			{
				SecureRandom random = new SecureRandom();
				// Takes 64 random bits written in hex without leading zeros, so the id has at most
				// 16 characters; for example, a value of 255 gives "ff".
				yozioUDID = new BigInteger(64, random).toString(16);
				SharedPreferences.Editor editor = _sharedPreferences.edit();
				// The id is saved so that later calls and later sessions return the same value.
				editor.putString("yozioudid", yozioUDID);
				editor.commit();
			}
		}
		return yozioUDID;
	}

	protected PackageInfo getPackageInfo() {
		PackageInfo packageInfo = null;
		try {
			PackageManager packageManager = _context.getPackageManager();
			packageInfo = packageManager.getPackageInfo(_context.getPackageName(), 0);
		} catch (Exception e) {
			log(LOG_LEVEL.ERROR, "failed to get PackageInfo!");
		}
		return packageInfo;
	}

	protected String getMacAddress() {
		// Returns null when the Wi-Fi service or its connection info is unavailable.
		WifiManager wifiManager = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null) {
				return wifiInfo.getMacAddress();
			}
		}
		return null;
	}
	
	/**
	 * doInBackground runs off the main thread for the network lookup, and onPostExecute delivers
	 * the result on the main thread.
	 */
	private class GetUrlForModuleTask extends AsyncTask<Void, Void, String> {

		private final String _moduleKey;
		private final YozioGetUrlForModuleCallback _callback;

		GetUrlForModuleTask(String moduleKey, YozioGetUrlForModuleCallback callback)
		{
			this._moduleKey = moduleKey;
			this._callback = callback;
		}

		
		@Override
		protected String doInBackground(Void... params)
		{
			String url = YozioApi.getInstance().getUrlForModule(this._moduleKey);         	
         	// A null from the API means no module URL was found, so the stored or built-in default
         	// is used instead.
         	if(url == null)
         	{
         		url = YozioHelper.getInstance().getDefaultUrl();
         	}
         	return url;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			// A null callback is allowed, and the result is then dropped.
			if(this._callback != null)
			{
				this._callback.handleUrl(result);
			}
		}
		
	}
	
	
	
}
