package com.yozio.android;

public class Constants {
	/**
	 * Levels of YozioHelper.log, mapped to the android.util.Log levels.
	 */
	public enum LOG_LEVEL {
		VERBOSE, DEBUG, INFO, WARN, ERROR
	}
}
