/*
 * Static entry points that forward key setup and module initialization to the shared YozioHelper
 * instance, beside public mutable logging and timeout settings.
 */
package com.yozio.android;

import android.content.Context;

public class Yozio {
	public static boolean YOZIO_ENABLE_LOGGING = true;
	public static int YOZIO_CONNECTION_TIMEOUT = 3000;
	public static int YOZIO_SOCKET_TIMEOUT = 5000;

	public static void setAppKeyAndSecretKey(Context context, String appKey, String secretKey) {
		YozioHelper.getInstance().setAppKeyAndSecretKey(context, appKey, secretKey);
	}

	/**
	 * Varargs allow zero module keys; the array is handed to the helper as passed.
	 */
	public static void initModules(String url, String... moduleKeys) {
		YozioHelper.getInstance().initModules(url, moduleKeys);
	}
}
