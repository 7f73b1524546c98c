package com.talvivel.android;

import android.content.Context;

public class Talvivel {
	/**
	 * Plain mutable statics. The two timeouts, in ms, are read only when TalvivelApi first builds its
	 * client, so later changes have no effect.
	 */
	public static boolean TALVIVEL_ENABLE_LOGGING = true;
	public static int TALVIVEL_CONNECTION_TIMEOUT = 3000;
	public static int TALVIVEL_SOCKET_TIMEOUT = 5000;

	public static void setAppKeyAndSecretKey(Context context, String appKey, String secretKey) {
		TalvivelHelper.getInstance().setAppKeyAndSecretKey(context, appKey, secretKey);
	}

	public static void initModules(String url, String... moduleKeys) {
		TalvivelHelper.getInstance().initModules(url, moduleKeys);
	}
}
